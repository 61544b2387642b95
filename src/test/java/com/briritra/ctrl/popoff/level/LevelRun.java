package com.briritra.ctrl.popoff.level;

import android.content.Context;
import android.support.annotation.NonNull;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.briritra.ctrl.host.gpu.GpuGl;
import com.briritra.ctrl.popoff.BubbleColor;
import com.briritra.ctrl.popoff.Difficulty;
import com.briritra.ctrl.popoff.PopOffDelegate;
import com.briritra.ctrl.popoff.Score;
import com.briritra.ctrl.popoff.Timer;
import com.briritra.ctrl.popoff.TimerFactory;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Test helper: one level run frame by frame (1/60 s) on the test thread, its timers fired by hand,
 * what it reports recorded. Runs in the app's Robolectric environment (natives, tuning, assets)
 * with the GPU stand-in's GL20; libGDX's app runs posted work at once and has a 320x480 screen.
 */
class LevelRun extends TimerFactory implements PopOffDelegate {

    /**
     * In the order the level makes them: time bonus, game duration, spawn.
     */
    final List<Runnable> timers = new ArrayList<>();
    /**
     * Each pop reported: {frame, bubbles popped, score reported next}.
     */
    final List<int[]> pops = new ArrayList<>();
    final LevelScreen level;
    int frame;
    int score;
    Score won;
    Score lost;
    /**
     * The reported score when the game was lost, and how often it was reported lost.
     */
    int lostAt;
    int losses;

    LevelRun(long seed, Difficulty difficulty, BubbleColor... colors) {
        final Context context = RuntimeEnvironment.getApplication();
        Gdx.app = stub(Application.class, (name, args) -> {
            if (name.equals("postRunnable")) {
                ((Runnable) args[0]).run();
            }
            return name.equals("getType") ? Application.ApplicationType.Android : null;
        });
        Gdx.graphics = stub(Graphics.class, (name, args) ->
                name.equals("getWidth") ? (Object) 320 : name.equals("getHeight") ? (Object) 480 : null);
        Gdx.files = new AndroidFiles(context.getAssets(), context.getFilesDir().getAbsolutePath());
        Gdx.gl = Gdx.gl20 = GpuGl.gl20();
        level = LevelScreen.create(seed, colors, difficulty, this, this);
        level.init(320, 480);
        level.active(true);
    }

    /**
     * Runs frames until the level ends or the given seconds pass.
     */
    LevelRun play(float seconds) {
        for (int end = frame + (int) (seconds * 60); frame < end && won == null && lost == null; frame++) {
            level.render(1 / 60f);
        }
        return this;
    }

    /**
     * An instance whose methods answer as given, or with 0 / false / null; equal only to itself
     * (libGDX keys its managed textures and shaders by the app).
     */
    private static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0]
                        : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            final Object value = answer.apply(method.getName(), args);
            final Class<?> returnType = method.getReturnType();
            return value != null || !returnType.isPrimitive() || returnType == void.class ? value
                    : java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(returnType, 1), 0);
        }));
    }

    void spawn() {
        timers.get(2).run();
    }

    @NonNull
    @Override
    public Timer newTimer(long duration, @NonNull Runnable listener) {
        timers.add(listener);
        return new Timer() {
            @Override
            public void start() {
            }

            @Override
            public void pause() {
            }

            @Override
            public void stop() {
            }
        };
    }

    @Override
    public void onScoreUpdated(int score) {
        this.score = score;
        pops.get(pops.size() - 1)[2] = score;
    }

    @Override
    public void onGameOver(@NonNull Score score) {
        if (losses++ == 0) {
            lost = score;
            lostAt = this.score;
        }
    }

    @Override
    public void onWin(@NonNull Score score) {
        won = won == null ? score : won;
    }

    @Override
    public void onBubblesPopped(int count) {
        pops.add(new int[]{frame, count, -1});
    }
}
