/*
 * Abstraction for drawing a level frame: create() returns a debug renderer of plain shapes or a
 * textured sprite renderer, and render() takes the camera, difficulty, core body and both bubble
 * lists each frame until dispose() releases its resources.
 */
package com.briritra.ctrl.popoff.level.render;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;
import com.briritra.ctrl.popoff.Bubble;
import com.briritra.ctrl.popoff.Difficulty;

import javax.annotation.Nonnull;

public abstract class LevelRender {
    @Nonnull
    public static LevelRender create(boolean debug) {
        return debug ? new LevelRenderDebug() : new LevelRenderImpl();
    }

    public abstract void render(
            @Nonnull Camera camera,
            @Nonnull Difficulty difficulty,
            @Nonnull Body coreBody,
            @Nonnull Array<Bubble> staticBubbles,
            @android.support.annotation.NonNull Array<Bubble> movingBubbles
    );
    public abstract void dispose();
}
