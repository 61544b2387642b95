/*
 * Advances a Box2D world in fixed 1/60 s steps however long each frame took, carrying leftover
 * time between calls in an accumulator; create() returns the only implementation, and reset()
 * drops the carried time.
 */
package com.briritra.ctrl.popoff.level;

import com.badlogic.gdx.physics.box2d.World;

import javax.annotation.Nonnull;

abstract class WorldStep {
    @Nonnull
    static WorldStep create() {
        return new Impl();
    }

    public abstract void reset();
    public abstract void step(@Nonnull World world, float delta);

    private static class Impl extends WorldStep {
        private static final int VELOCITY_ITERATIONS = 6;
        private static final int POSITION_ITERATIONS = 2;
        private static final float FRAME_STEP = (1f / 60f);

        private float timeStepAccumulator;

        @Override
        public void step(@Nonnull World world, float delta) {
            // Clamping to 0.25 s caps a stalled frame at about 15 steps; e.g. delta 0.04 runs 2
            // steps and carries about 0.0067 s to the next call.
            final float frame = Math.min(delta, 0.25f);

            timeStepAccumulator += frame;

            while (timeStepAccumulator >= FRAME_STEP) {
                world.step(FRAME_STEP, VELOCITY_ITERATIONS, POSITION_ITERATIONS);
                timeStepAccumulator -= FRAME_STEP;
            }
        }

        @Override
        public void reset() {
            timeStepAccumulator = 0;
        }
    }
}
