/*
 * Turns an angle into a spawn point: a point on a circle around the screen center, clamped into
 * the screen so that a SIDE-wide margin stays free at the high x and y edges.
 */
package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

import javax.annotation.Nonnull;

abstract class BubblePositionCreator {
  @Nonnull
  static BubblePositionCreator create(float width, float height) {
    return new Impl(width, height);
  }

  @Nonnull
  public abstract Vector2 create(float angle);

  private static class Impl extends BubblePositionCreator {
    private static final float SIDE = 40;
    private final float width;
    private final float height;
    private final float radius;
    private final Vector2 center;

    Impl(float width, float height) {
      this.width = width;
      this.height = height;
      // Half the screen diagonal, so the raw point lies on a circle around the whole screen. For
      // example, 800×600 gives radius 500.
      this.radius = (float) (Math.sqrt(width * width + height * height) / 2);
      this.center = new Vector2(width / 2, height / 2);
    }

    @Nonnull
    @Override
    public Vector2 create(float angle) {
      // Clamping pulls off-screen points back inside. For example, on 800×600 at angle 0, x is 400
      // + 500 = 900 and is clamped to 760, while y stays at 300.
      float x = MathUtils.clamp(center.x + radius * MathUtils.cos(angle), 0, width - SIDE);
      float y = MathUtils.clamp(center.y + radius * MathUtils.sin(angle), 0, height - SIDE);
      return new Vector2(x, y);
    }
  }
}
