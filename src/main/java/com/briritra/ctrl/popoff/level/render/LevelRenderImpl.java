/*
 * Draws a level with textures through one SpriteBatch: a background chosen by difficulty and
 * scaled to cover the viewport, then the core sprite rotated to its body's angle, then static
 * bubbles at a fixed size and moving bubbles sized from their body radius. Textures for each
 * bubble color and difficulty are loaded in the constructor into enum maps and released by
 * dispose(), which also disposes the batch. The drawing order inside one begin/end pair sets the
 * stacking, so later items appear on top of earlier ones.
 */
package com.briritra.ctrl.popoff.level.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;
import com.briritra.ctrl.popoff.Bubble;
import com.briritra.ctrl.popoff.BubbleColor;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.utils.FixtureUtils;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

class LevelRenderImpl extends LevelRender {
    /**
     * Sizes are in the same units as body positions; each radius constant is half its side, so a
     * sprite's corner sits one radius below and left of the body's center.
     */
    private static final int BUBBLE_SIDE = 40;
    private static final int BUBBLE_RADIUS = 20;
    private static final int CORE_SIDE = 120;
    private static final int CORE_RADIUS = CORE_SIDE / 2;

    private final Map<BubbleColor, Texture> bubbleTextures = new EnumMap<>(BubbleColor.class);
    private final Map<Difficulty, TextureRegion> coreTextures = new EnumMap<>(Difficulty.class);
    private final Map<Difficulty, Texture> backgroundTextures = new EnumMap<>(Difficulty.class);

    private SpriteBatch batch = new SpriteBatch();

    @android.support.annotation.NonNull
    private static Texture texture(@android.support.annotation.NonNull String fileName) {
        // Loads from internal assets; creating a Texture needs a live GL context, so this class
        // must be constructed after the graphics backend has started.
        return new Texture(Gdx.files.internal(fileName));
    }

    LevelRenderImpl() {
        bubbleTextures.put(BubbleColor.BLUE, texture("bubble/bubble_blue.png"));
        bubbleTextures.put(BubbleColor.GREEN, texture("bubble/bubble_green.png"));
        bubbleTextures.put(BubbleColor.METAL, texture("bubble/bubble_metal.png"));
        bubbleTextures.put(BubbleColor.ORANGE, texture("bubble/bubble_orange.png"));
        bubbleTextures.put(BubbleColor.PINK, texture("bubble/bubble_pink.png"));
        bubbleTextures.put(BubbleColor.PURPLE, texture("bubble/bubble_purple.png"));
        bubbleTextures.put(BubbleColor.RED, texture("bubble/bubble_red.png"));
        bubbleTextures.put(BubbleColor.YELLOW, texture("bubble/bubble_yellow.png"));
        bubbleTextures.put(BubbleColor.AQUA, texture("bubble/bubble_aqua.png"));
        bubbleTextures.put(BubbleColor.DARK_BLUE, texture("bubble/bubble_darkBlue.png"));

        coreTextures.put(Difficulty.EASY, new TextureRegion(texture("core/core_easy.png")));
        coreTextures.put(Difficulty.MEDIUM, new TextureRegion(texture("core/core_medium.png")));
        coreTextures.put(Difficulty.HARD, new TextureRegion(texture("core/core_hard.png")));

        backgroundTextures.put(Difficulty.EASY, texture("background/bg_square.png"));
        backgroundTextures.put(Difficulty.MEDIUM, texture("background/bg_triangle.png"));
        backgroundTextures.put(Difficulty.HARD, texture("background/bg_hexagon.png"));
    }

    @Override
    public void render(
            @Nonnull Camera camera,
            @Nonnull Difficulty difficulty,
            @Nonnull Body core,
            @Nonnull Array<Bubble> staticBubbles,
            @android.support.annotation.NonNull Array<Bubble> movingBubbles
    ) {
        batch.setProjectionMatrix(camera.combined);
        // Ending the batch in finally keeps it from staying open when a draw throws, which would
        // make the next begin() fail.
        batch.begin();

        try {
            drawBackground(camera, difficulty);
            drawCore(difficulty, core);
            drawStaticBubbles(staticBubbles);
            drawMovingBubbles(camera, movingBubbles);
        } finally {
            batch.end();
        }
    }

    @Override
    public void dispose() {
        for (Map.Entry<BubbleColor, Texture> e : bubbleTextures.entrySet()) {
            e.getValue().dispose();
        }
        bubbleTextures.clear();

        for (Map.Entry<Difficulty, TextureRegion> e : coreTextures.entrySet()) {
            // Core regions wrap their own textures, so the underlying texture of each region is
            // disposed.
            e.getValue().getTexture().dispose();
        }
        coreTextures.clear();

        for (Map.Entry<Difficulty, Texture> e : backgroundTextures.entrySet()) {
            e.getValue().dispose();
        }
        backgroundTextures.clear();

        batch.dispose();
    }

    private void drawBackground(@android.support.annotation.NonNull Camera camera, @android.support.annotation.NonNull Difficulty difficulty) {
      Texture texture = backgroundTextures.get(difficulty);
      float width = camera.viewportWidth;
      float height = camera.viewportHeight;

      float textureWidth = texture.getWidth();
      float textureHeight = texture.getHeight();

      // Taking the larger ratio makes the image cover the whole viewport, cropping whichever side
      // overflows; e.g. a 480x800 view and a 1024x1024 texture give scale 0.78, an 800x800 image
      // at x = -160, y = 0. Centering is relative to 0,0, so it fills the view when the camera
      // spans 0 to the viewport size.
      float scale = Math.max(width / textureWidth, height / textureHeight);
      float newWidth = textureWidth * scale;
      float newHeight = textureHeight * scale;

      float x = (width - newWidth) / 2;
      float y = (height - newHeight) / 2;

      batch.draw(texture, x, y, newWidth, newHeight);
    }

    private void drawCore(@android.support.annotation.NonNull Difficulty difficulty, @android.support.annotation.NonNull Body core) {
        final Vector2 position = core.getPosition();
        // This region overload rotates around the origin CORE_RADIUS, CORE_RADIUS, the sprite's
        // center, and takes degrees, so Box2D's radian angle is converted.
        batch.draw(
                coreTextures.get(difficulty),
                position.x - CORE_RADIUS,
                position.y - CORE_RADIUS,
                CORE_RADIUS,
                CORE_RADIUS,
                CORE_SIDE,
                CORE_SIDE,
                1f,
                1f,
                (float) Math.toDegrees(core.getAngle())
        );
    }

    private void drawStaticBubbles(@android.support.annotation.NonNull Array<Bubble> staticBubbles) {
        for (Bubble b : staticBubbles) {
            final Vector2 position = b.body.getPosition();
            // Static bubbles ignore their body radius and always use the 40-unit sprite centered
            // on the body position.
            batch.draw(bubbleTextures.get(b.bubbleColor), position.x - BUBBLE_RADIUS, position.y - BUBBLE_RADIUS, BUBBLE_SIDE, BUBBLE_SIDE);
        }
    }

    private void drawMovingBubbles(@android.support.annotation.NonNull Camera camera, @android.support.annotation.NonNull Array<Bubble> movingBubbles) {
        for (Bubble b : movingBubbles) {
            final Vector2 position = b.body.getPosition();

            // The diameter comes from the body's radius as FixtureUtils reports it, so moving
            // bubbles can be drawn at a size other than BUBBLE_SIDE.
            final float diam = FixtureUtils.radius(b.body) * 2f;
            // Body position is the bubble's center; draw the texture centered on it
            batch.draw(bubbleTextures.get(b.bubbleColor), position.x - diam / 2f, position.y - diam / 2f, diam, diam);
        }
    }
}
