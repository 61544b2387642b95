/*
 * Outcome of a game, each value paired with a fixed raw string that raw() returns.
 */
package com.briritra.ctrl.popoff.game;

import android.support.annotation.NonNull;

public enum GameResult {
  WIN("didWin"),
  LOSE("didLose"),
  QUIT("didQuit");

  @NonNull private final String raw;

  GameResult(@NonNull String raw) {
    this.raw = raw;
  }

  public String raw() {
    return raw;
  }
}
