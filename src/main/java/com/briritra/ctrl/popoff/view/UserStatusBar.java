/*
 * Shows the player's name, leaderboard position and score in a horizontal bar and follows changes
 * to shared state. The state is fetched and applied once at construction, so the text appears
 * before the view is attached. While attached, the bar is registered as a listener and receives
 * updates through apply; it unregisters on detach.
 */
package com.briritra.ctrl.popoff.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.state.State;
import com.briritra.ctrl.popoff.state.StateFactory;

import ru.noties.maqueta.MaquetaListener;

public class UserStatusBar extends LinearLayout implements MaquetaListener<State> {

    private TextView username;
    private TextView userRank;
    private TextView userScore;

    private State state;

    public UserStatusBar(final Context context) {
        super(context);
        init(context, null);
    }

    public UserStatusBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(final Context context, @Nullable final AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);

        inflate(context, R.layout.view_user_status_bar, this);

        username = findViewById(R.id.view_user_status_bar_username);
        userRank = findViewById(R.id.view_user_status_bar_user_rank);
        userScore = findViewById(R.id.view_user_status_bar_user_score);

        state = StateFactory.create(context);
        // Filled at once because registration waits until onAttachedToWindow.
        apply(state);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        state.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Pairs with the register call in onAttachedToWindow, so a detached bar stops receiving
        // updates.
        state.unregister(this);
    }

    @Override
    public void apply(@NonNull final State state) {

        String usernameStr = state.name();
        // A null or empty name is shown as the anonymous label instead.
        if (TextUtils.isEmpty(usernameStr)) {
            usernameStr = getResources().getString(R.string.identity_anonymous);
        }
        this.username.setText(usernameStr);
        this.userRank.setText(String.valueOf(state.leaderBoardPosition()));

        int score;
        // During a game the current score is shown; otherwise the total score.
        if (state.inGame()) {
            score = state.score();
        } else {
            score = state.totalScore();
        }
        this.userScore.setText(String.valueOf(score));
    }
}
