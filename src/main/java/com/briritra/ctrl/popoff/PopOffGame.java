/*
 * libGDX application that hosts one level. The level screen is built on the first resume from the
 * seed, colors, difficulty, timer factory and delegate, and each frame the screen is cleared to
 * black before it renders. Every resume reconnects spin input to the screen and activates it, and
 * pause deactivates it. Dispose frees the screen, so a later resume builds a new one, and the
 * current score can be read from outside until then.
 */
package com.briritra.ctrl.popoff;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.physics.box2d.Box2D;
import com.briritra.ctrl.popoff.level.LevelScreen;

public class PopOffGame extends ApplicationAdapter {

    private final long seed;
    private final BubbleColor[] colors;
    private final Difficulty difficulty;
    private final TimerFactory timerFactory;
    private SpinController spinController;
    private final PopOffDelegate popOffDelegate;

    private LevelScreen levelScreen;

    static {
        // Loads the Box2D native library once, when the class is loaded, before any level can
        // create physics objects.
        Box2D.init();
    }

    public PopOffGame(final long seed,
                      @NonNull BubbleColor[] colors,
                      @NonNull final Difficulty difficulty,
                      @NonNull final SpinController spinController,
                      @NonNull final TimerFactory timerFactory,
                      @NonNull final PopOffDelegate popOffDelegate) {
        this.seed = seed;
        this.colors = colors;
        this.difficulty = difficulty;
        this.spinController = spinController;
        this.timerFactory = timerFactory;
        this.popOffDelegate = popOffDelegate;
    }

    @Override
    public void render() {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        if (levelScreen != null) {
            levelScreen.render(Gdx.graphics.getDeltaTime());
        }
    }

    @Override
    public void pause() {
        if (levelScreen != null) {
            levelScreen.active(false);
        }
    }

    @Override
    public void resume() {
        // Built on the first resume, using the current surface width and height to initialise it.
        if (levelScreen == null) {
            levelScreen = LevelScreen.create(seed, colors, difficulty, timerFactory, popOffDelegate);
            levelScreen.init(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }

        // Called on every resume; SpinControllerImpl keeps a single subscription and only
        // redirects it to this screen.
        spinController.listen(levelScreen);

        levelScreen.active(true);
    }

    @Override
    public void dispose() {
        if (levelScreen != null) {
            levelScreen.dispose();
            levelScreen = null;
        }
    }

    @Nullable
    public Score currentScore() {
        // Null before the first resume and after dispose.
        return levelScreen != null ? levelScreen.score() : null;
    }
}
