/*
 * Wraps the libGDX runtime behind its view, its application listener and pause/resume hooks.
 * create returns a LibgdxImpl built from the given context, window and listener, and GameFragment
 * stores that instance and reuses it across view recreation.
 */
package com.briritra.ctrl.popoff.game;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;

import com.badlogic.gdx.ApplicationListener;

public abstract class Libgdx {

  @NonNull static Libgdx create(@NonNull Context context, @NonNull Window window,
      @NonNull ApplicationListener applicationListener) {
    return new LibgdxImpl(context, window, applicationListener);
  }

  @NonNull public abstract View view();

  @NonNull public abstract ApplicationListener applicationListener();

  public abstract void resume();

  public abstract void pause(boolean isFinishing);

}
