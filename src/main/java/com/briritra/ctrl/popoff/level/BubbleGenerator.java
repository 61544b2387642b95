/*
 * Produces the bubbles for a level from one seed. A private linear congruential generator first
 * picks a subset of the given colors, a bubble speed and a spawn interval, then draws a color and
 * an angle for each bubble. The position comes either from the caller or from
 * BubblePositionCreator at the drawn angle, and the body comes from BubbleBodyCreator. Every value
 * comes from the same seed in a fixed order, so the same seed and the same calls reproduce the
 * same level. removeColor shrinks the pool that later color draws pick from.
 */
package com.briritra.ctrl.popoff.level;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;
import com.briritra.ctrl.popoff.Bubble;
import com.briritra.ctrl.popoff.BubbleColor;
import com.briritra.ctrl.popoff.GameConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

abstract class BubbleGenerator {
  @Nonnull
  static BubbleGenerator create(long seed, @Nonnull BubbleColor[] colors, @Nonnull BubblePositionCreator positionCreator, @Nonnull BubbleBodyCreator bubbleBodyCreator) {
    return new Impl(seed, colors, positionCreator, bubbleBodyCreator);
  }

  @Nonnull
  public abstract Bubble next();

  @NonNull
  public abstract Bubble initialBubbleAt(@NonNull Vector2 at);

  public abstract float spawnInterval();

  public abstract float speed();

  public abstract void removeColor(@Nonnull BubbleColor color);

  /**
   * Each nextRand call changes seed. The order of draws in the constructor and in bubble()
   * therefore determines every later value.
   */
  private static class Rnd {
    private static final long RND_MULTIPLIER = 0x343fd;
    private static final long RND_INCREMENT = 0x269ec3;
    private static final int RND_BIT_SHIFT = 16;
    private static final long RND_MOD = 0x100000000L;
    private static final float PI_2 = 2 * (float) Math.PI;

    private final float bubbleSpeedMin;
    private final float bubbleSpeedRange;

    private final float bubbleSpawnIntervalMin;
    private final float bubbleSpawnIntervalRange;

    private long seed;
    final Array<BubbleColor> colors;
    final float speed;
    final float spawnInterval;

    Rnd(long seed, @Nonnull BubbleColor[] colors) {
      final GameConfiguration cfg = GameConfiguration.instance();

      this.bubbleSpeedMin = cfg.bubbleSpeedMin();
      this.bubbleSpeedRange = cfg.bubbleSpeedRange();

      this.bubbleSpawnIntervalMin = cfg.bubbleIntervalMin();
      this.bubbleSpawnIntervalRange = cfg.bubbleIntervalRange();

      this.seed = seed;
      this.colors = availableColors(colors);

      // Speed is drawn after the color draws and before the spawn interval, which fixes where each
      // falls in the sequence.
      this.speed = configureSpeed();
      this.spawnInterval = configureSpawnInterval();
    }

    @Nonnull
    BubbleColor nextColor() {
      // The draw is taken modulo the current pool size, so an empty pool throws
      // ArithmeticException here.
      return colors.get(nextRand() % colors.size);
    }

    float nextAngle() {
      // Float remainder by 2π. For a non-negative starting seed the draws are non-negative, so the
      // angle lies in [0, 2π) radians.
      return nextRand() % PI_2;
    }

    void removeColor(@Nonnull BubbleColor color) {
      colors.removeValue(color, true);
    }

    private int nextRand() {
      // One LCG step, kept below 2^32, whose upper 16 bits become the result. For a non-negative
      // starting seed each result lies between 0 and 65535.
      seed = (RND_MULTIPLIER * seed + RND_INCREMENT) % RND_MOD;
      return (int) (seed >> RND_BIT_SHIFT);
    }

    @Nonnull
    private Array<BubbleColor> availableColors(@Nonnull BubbleColor[] colors) {
      List<BubbleColor> remaining = new ArrayList<>();
      Collections.addAll(remaining, colors);

      // The code keeps count + 1 colors, so between one and all of them. For example, 5 colors and
      // a draw of 12 give count 2, so three distinct colors are picked.
      final int count = nextRand() % colors.length;
      final Array<BubbleColor> available = new Array<>(count + 1);

      for (int i = 0; i < count + 1; i++) {
        // Each picked color is removed from remaining, so no color is chosen twice.
        final int idx = nextRand() % remaining.size();
        available.add(remaining.get(idx));
        remaining.remove(idx);
      }

      return available;
    }

    private float configureSpeed() {
      // The float remainder keeps the random part below the range. For example, min 1, range 3 and
      // a draw of 10 give 1 + 1 = 2.
      return bubbleSpeedMin + nextRand() % bubbleSpeedRange;
    }

    private float configureSpawnInterval() {
      return bubbleSpawnIntervalMin + nextRand() % bubbleSpawnIntervalRange;
    }
  }

  private static class Impl extends BubbleGenerator {
    private final Rnd rnd;
    private final BubblePositionCreator positionCreator;
    private final BubbleBodyCreator bodyCreator;

    Impl(long seed, @Nonnull BubbleColor[] colors, @Nonnull BubblePositionCreator positionCreator, @Nonnull BubbleBodyCreator bodyCreator) {
      this.rnd = new Rnd(seed, colors);
      this.positionCreator = positionCreator;
      this.bodyCreator = bodyCreator;
    }

    @Override
    @Nonnull
    public Bubble next() {
      return bubble(null);
    }

    @NonNull
    @Override
    public Bubble initialBubbleAt(@NonNull Vector2 at) {
      return bubble(at);
    }

    @Override
    public float spawnInterval() {
      return rnd.spawnInterval;
    }

    @Override
    public float speed() {
      return rnd.speed;
    }

    @Override
    public void removeColor(@Nonnull BubbleColor color) {
      rnd.removeColor(color);
    }

    @NonNull
    private Bubble bubble(@Nullable Vector2 at) {
      final BubbleColor color = rnd.nextColor();
      final float angle = rnd.nextAngle();

      // A supplied point takes precedence. The angle is still drawn, so initial and spawned
      // bubbles advance the sequence the same way.
      final Vector2 position = at == null ? positionCreator.create(angle) : at;
      final Body body = bodyCreator.create(position);
      final Bubble bubble = new Bubble(body, color);

      // advance the random sequence by four draws per bubble
      rnd.nextRand(); rnd.nextRand(); rnd.nextRand(); rnd.nextRand();

      return bubble;
    }
  }
}
