/*
 * Callbacks through which a running level reports score, loss, win and popped bubbles.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;

public interface PopOffDelegate {

    void onScoreUpdated(int score);

    void onGameOver(@NonNull final Score score);

    void onWin(@NonNull final Score score);

    void onBubblesPopped(int count);
}
