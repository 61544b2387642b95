/*
 * Inflates a horizontal, centred label and sets its text from the difficulty held in stored state
 * when the view is built. The text is chosen once and is not refreshed if the difficulty changes
 * later.
 */
package com.briritra.ctrl.popoff.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.state.StateFactory;

public class DifficultyLabel extends LinearLayout {

    public DifficultyLabel(final Context context) {
        super(context);
        init(context, null);
    }

    public DifficultyLabel(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, @Nullable final AttributeSet attrs) {

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        // Inflating with this view as the root attaches the layout's views as children, so the
        // findViewById call below can reach the text view.
        inflate(context, R.layout.view_difficulty_label, this);

        final TextView difficultyView = findViewById(R.id.view_difficulty_label);

        final Difficulty difficulty = StateFactory.create(context).difficulty();

        @StringRes
        int resId;
        switch (difficulty) {
            case EASY:
                resId = R.string.difficulty_easy;
                break;
            case MEDIUM:
                resId = R.string.difficulty_medium;
                break;
            case HARD:
                resId = R.string.difficulty_hard;
                break;
            // Any difficulty other than the three handled values throws during construction.
            default:
                throw new IllegalStateException();
        }
        difficultyView.setText(resId);
    }
}
