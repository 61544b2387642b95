/*
 * Implements each of the seven ActivityLifecycleCallbacks methods as a no-op. Because the class is
 * package-private, only classes in the requirements package can extend it.
 */
package com.briritra.ctrl.android.sdk.requirements;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * ActivityLifecycleCallbacks with empty bodies, so a user overrides only what it needs.
 */
@PrivateApi
class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {

  /**
   * savedInstanceState is null on a fresh launch and non-null when the activity is being
   * recreated, so an override can tell the two apart.
   */
  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
  }

  @Override
  public void onActivityStarted(Activity activity) {
  }

  @Override
  public void onActivityResumed(Activity activity) {
  }

  @Override
  public void onActivityPaused(Activity activity) {
  }

  @Override
  public void onActivityStopped(Activity activity) {
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
  }
}
