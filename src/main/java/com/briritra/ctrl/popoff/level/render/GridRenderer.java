/*
 * Draws the empty cells of a bubble grid as faint outline circles when grid drawing is enabled, or
 * nothing otherwise; create() picks between the two, and callers pass each frame's camera, the
 * world center that node positions are relative to, and the nodes.
 */
package com.briritra.ctrl.popoff.level.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.briritra.ctrl.popoff.Config;
import com.briritra.ctrl.popoff.level.BubbleGridNode;

import javax.annotation.Nonnull;

public abstract class GridRenderer {
    @Nonnull
    public static GridRenderer create(boolean drawGrid) {
        return drawGrid ? new Impl() : new NoOp();
    }

    GridRenderer() {}

    public abstract void render(@Nonnull Camera camera, @Nonnull Vector2 worldCenter, @Nonnull Array<BubbleGridNode> nodes);

    private static class NoOp extends GridRenderer {
        @Override
        public void render(@Nonnull Camera camera, @Nonnull Vector2 worldCenter, @Nonnull Array<BubbleGridNode> nodes) {
            // grid drawing is off
        }
    }

    private static class Impl extends GridRenderer {
        private final ShapeRenderer renderer = new ShapeRenderer();

        Impl() {
            // Auto shape type lets begin() run without a type, so set() can switch to Line inside
            // each begin/end pair.
            renderer.setAutoShapeType(true);
        }

        @Override
        public void render(@Nonnull Camera camera, @Nonnull Vector2 worldCenter, @Nonnull Array<BubbleGridNode> nodes) {
            // Blending is enabled so the 0.25 alpha of the outlines shows as translucency, and the
            // finally block turns it off even if drawing throws.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

            try {
                renderer.setProjectionMatrix(camera.combined);
                draw(worldCenter, nodes);
            } finally {
                Gdx.gl.glDisable(GL20.GL_BLEND);
            }
        }

        private void draw(@Nonnull Vector2 worldCenter, @Nonnull Array<BubbleGridNode> nodes) {
            final float x = worldCenter.x;
            final float y = worldCenter.y;

            for (BubbleGridNode node : nodes) {
                // Only nodes with no bubble are outlined; each gets its own begin/end pair, drawn
                // at its position offset by the world center.
                if (node.bubble == null) {
                    renderer.begin();
                    try {
                        renderer.setColor(1, 1, 1, .25f);
                        renderer.set(ShapeRenderer.ShapeType.Line);
                        renderer.circle(node.position.x + x, node.position.y + y, Config.BUBBLE_RADIUS);
                    } finally {
                        renderer.end();
                    }
                }
            }
        }
    }
}
