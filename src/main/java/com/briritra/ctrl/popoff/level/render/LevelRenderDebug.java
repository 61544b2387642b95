/*
 * Draws a level with plain shapes for debugging: the core body as a filled polygon built from its
 * first polygon fixture and rotated to the body's angle, and each static bubble as a filled circle
 * colored by its bubble color. A single ShapeRenderer with automatic shape type is reused, opened
 * and closed once per drawn shape, and its projection is taken from the camera on each render
 * call. The reused Polygon keeps its rotation across frames, so drawCore tracks the last applied
 * angle in a field.
 */
package com.briritra.ctrl.popoff.level.render;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.utils.Array;
import com.briritra.ctrl.popoff.Bubble;
import com.briritra.ctrl.popoff.BubbleColor;
import com.briritra.ctrl.popoff.Config;
import com.briritra.ctrl.popoff.Difficulty;

import ix.Ix;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

class LevelRenderDebug extends LevelRender {
    /**
     * Built once in the static block and wrapped unmodifiable, so the shared lookup cannot be
     * changed after class initialization.
     */
    private static final Map<BubbleColor, Color> COLORS;

    static {
        final EnumMap<BubbleColor,Color> m = new EnumMap<>(BubbleColor.class);

        m.put(BubbleColor.AQUA, new Color(0x00FFFFFF));
        m.put(BubbleColor.BLUE, new Color(0x0000FFFF));
        m.put(BubbleColor.DARK_BLUE, new Color(0x00008BFF));
        m.put(BubbleColor.GREEN, new Color(0x008000FF));
        m.put(BubbleColor.METAL, new Color(0xC0C0C0FF));
        m.put(BubbleColor.ORANGE, new Color(0xFFA500FF));
        m.put(BubbleColor.PINK, new Color(0xFFC0CBFF));
        m.put(BubbleColor.PURPLE, new Color(0x800080FF));
        m.put(BubbleColor.RED, new Color(0xFF0000FF));
        m.put(BubbleColor.YELLOW, new Color(0xFFFF00FF));

        COLORS = Collections.unmodifiableMap(m);
    }

    private final ShapeRenderer shapeRenderer = new ShapeRenderer();
    private final Polygon polygon = new Polygon();
    /**
     * Rotation already applied to the polygon, in degrees; Polygon.rotate() adds to the current
     * rotation, so only the difference to the body's angle is applied each frame.
     */
    private float corePreviousAngle;

    LevelRenderDebug() {
        shapeRenderer.setAutoShapeType(true);
    }

    @Override
    public void render(
            @Nonnull Camera camera,
            @Nonnull Difficulty difficulty,
            @Nonnull Body coreBody,
            @Nonnull Array<Bubble> staticBubbles,
            @android.support.annotation.NonNull Array<Bubble> movingBubbles
    ) {
        shapeRenderer.setProjectionMatrix(camera.combined);
        drawCore(difficulty, coreBody);
        drawBubbles(staticBubbles);
    }

    @Override
    public void dispose() {
        shapeRenderer.dispose();
    }

    private void drawCore(@Nonnull Difficulty difficulty, @Nonnull Body core) {
        final Vector2 worldCenter = core.getWorldCenter();

        polygon.setVertices(coreVertices(core));
        polygon.setOrigin(worldCenter.x, worldCenter.y);

        final float angle = (float) Math.toDegrees(core.getAngle());
        // For example, a previous angle of 30 degrees and a body now at 45 degrees gives
        // rotate(15), leaving the polygon at 45.
        polygon.rotate(angle - corePreviousAngle);
        corePreviousAngle = angle;

        shapeRenderer.begin();
        try {
            shapeRenderer.set(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(coreColor(difficulty));
            shapeRenderer.polygon(polygon.getTransformedVertices());
        } finally {
            shapeRenderer.end();
        }
    }

    private void drawBubbles(@Nonnull Array<Bubble> bubbles) {
        for (Bubble b : bubbles) {
            final Vector2 pos = b.body.getPosition();

            shapeRenderer.begin();
            try {
                shapeRenderer.set(ShapeRenderer.ShapeType.Filled);
                shapeRenderer.setColor(bubbleColor(b.bubbleColor));
                shapeRenderer.circle(pos.x, pos.y, Config.BUBBLE_RADIUS);
            } finally {
                shapeRenderer.end();
            }

        }
    }

    @Nonnull
    private static Color coreColor(@Nonnull Difficulty difficulty) {
        return Color.BLACK;
    }

    @Nonnull
    private static Color bubbleColor(@Nonnull BubbleColor bubbleColor) {
        return COLORS.get(bubbleColor);
    }

    @Nonnull
    private static float[] coreVertices(@Nonnull Body body) {
        // Picks the first fixture whose shape is a polygon; the cast to PolygonShape relies on
        // that filter.
        final PolygonShape shape = (PolygonShape) Ix.from(body.getFixtureList())
                .filter(f -> f.getShape().getType().equals(Shape.Type.Polygon))
                .map(Fixture::getShape)
                .first();

        if (shape == null) {
            throw new RuntimeException("Core body must have a polygon shape");
        }


        final Vector2 worldCenter = body.getWorldCenter();

        // Vertices are packed as x, y pairs, so a 4-vertex shape fills 8 floats and array index i
        // maps to vertex i / 2.
        final float vertices[] = new float[shape.getVertexCount() * 2];
        final Vector2 vertex = new Vector2();

        for (int i = 0, sz = vertices.length; i < sz; i += 2) {
            shape.getVertex(i / 2, vertex);

            // Each local vertex is offset by the world center without rotating; rotation comes
            // later from the polygon, whose origin is set to that same center.
            vertices[i] = worldCenter.x + vertex.x;
            vertices[i + 1] = worldCenter.y + vertex.y;
        }

        return vertices;
    }

}
