/*
 * A vertical layout with a name field and a submit button that validates the entered name. Both
 * the submit click and any keyboard editor action run the same check: it plays a button sound,
 * shows an error on the field when the text is empty or outside MIN_LENGTH to MAX_LENGTH
 * characters, and otherwise passes the text to the InputListener if one is set.
 */
package com.briritra.ctrl.popoff.start;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.briritra.ctrl.popoff.R;
import com.briritra.ctrl.popoff.audio.AudioFx;
import com.briritra.ctrl.popoff.audio.AudioFxStore;
import com.briritra.ctrl.popoff.utils.CastUtils;

@SuppressWarnings({"unused", "WeakerAccess"})
public class IdentityInputView extends LinearLayout {

    public interface InputListener {

        void onInputAdded(@NonNull String input);
    }

    // Inclusive bounds on the name length, counted in characters.
    private static final int MIN_LENGTH = 3;
    private static final int MAX_LENGTH = 25;

    private InputListener inputListener;

    public IdentityInputView(Context context) {
        super(context);
        init(context, null);
    }

    public IdentityInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {

        setOrientation(LinearLayout.VERTICAL);

        inflate(context, R.layout.view_identity_input, this);

        // Outside layout-editor preview, the host context must implement AudioFxStore; in preview
        // no store is looked up.
        final AudioFxStore store = isInEditMode() ? null : CastUtils.castOrThrow(context, AudioFxStore.class);

        final EditText input = findViewById(R.id.identity_input);
        final View submit = findViewById(R.id.identity_input_submit);

        final Runnable runnable = () -> {

            store.play(AudioFx.Type.BUTTON_HI);

            final CharSequence value = input.getText();
            // An empty field gets its own message, separate from the length error.
            if (TextUtils.isEmpty(value)) {
                input.setError(getResources().getString(R.string.identity_screen_empty_username));
            } else {

                final int length = value.length();
                // For example, "ab" (2) and a 26-character name both get the length error, while
                // "abc" passes.
                if (length < MIN_LENGTH || length > MAX_LENGTH) {
                    final String message = getResources().getString(R.string.identity_screen_name_length, MIN_LENGTH, MAX_LENGTH);
                    input.setError(message);
                } else {
                    // With no listener set, a valid name is accepted but goes nowhere.
                    if (inputListener != null) {
                        inputListener.onInputAdded(value.toString());
                    }
                }
            }
        };

        // Returning true consumes every editor action, so any action key submits.
        input.setOnEditorActionListener((v, actionId, event) -> {
            runnable.run();
            return true;
        });

        submit.setOnClickListener(v -> runnable.run());
    }

    // Pass null to detach the current listener.
    public void setInputListener(@Nullable InputListener inputListener) {
        this.inputListener = inputListener;
    }
}
