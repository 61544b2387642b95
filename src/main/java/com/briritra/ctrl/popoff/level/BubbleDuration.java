/*
 * Computes how long a bubble takes to reach a fixed center at constant speed, as straight-line
 * distance divided by speed.
 */
package com.briritra.ctrl.popoff.level;

import android.support.annotation.NonNull;

import com.badlogic.gdx.math.Vector2;

public abstract class BubbleDuration {
  @NonNull
  public static BubbleDuration create(float speed, float centerX, float centerY) {
    return new Impl(speed, centerX, centerY);
  }

  public abstract float duration(@NonNull Vector2 position);

  private static class Impl extends BubbleDuration {
    private static final float SPEED_SCALE = 30;
    private final float speed;
    private final Vector2 center;

    Impl(float speed, float centerX, float centerY) {
      // The speed is scaled by 30 once here. For example, speed 2 becomes 60, so a position 300
      // units from the center gives a duration of 5.
      this.speed = SPEED_SCALE * speed;
      this.center = new Vector2(centerX, centerY);
    }

    @Override
    public float duration(@NonNull Vector2 position) {
      final float distance = this.center.dst(position);
      return distance / speed;
    }
  }
}
