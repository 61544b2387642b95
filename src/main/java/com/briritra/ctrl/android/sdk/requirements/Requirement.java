package com.briritra.ctrl.android.sdk.requirements;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build.VERSION_CODES;
import android.support.annotation.NonNull;

/**
 * A module that represents a single requirement for an application to work.
 * Examples of requirements include {@link LocationPermissionRequirement Permissions},
 * {@link BluetoothSupportedRequirement Hardware Features},
 * {@link BluetoothTurnedOnRequirement User Features} etc.
 *
 * The {@link Callback} passed to {@link #attach(Activity, Callback)} must be called once
 * the resolution ends.
 *
 * A Requirement should be a singular requirement, otherwise the complexity of writing
 * a module to handle it will be too great and may not address any individual needs.
 */
public interface Requirement {

  /**
   * CtrlRequirementsImpl attaches a requirement, asks meetsRequirement(), and calls
   * startResolution() only if it is not met. UNRESOLVABLE and NOT_RESOLVED both end the whole run;
   * only RESOLVED moves on to the next requirement.
   */
  enum Result {
    /**
     * The requirement cannot be resolved at all, for example when the hardware doesn't support
     * a required feature.
     */
    UNRESOLVABLE,

    /**
     * The requirement attempted to be resolved, but failed. For example, this may happen if user
     * neglected to turn on Location Services when the proper Activity was started.
     */
    NOT_RESOLVED,

    /**
     * The requirement was successfully resolved.
     */
    RESOLVED }

  /**
   * May be called synchronously from within startResolution(), as BluetoothSupportedRequirement
   * does, so the receiver must accept a result before that call returns.
   */
  @SuppressWarnings("unused")
  interface Callback {
    /** Called when a resolution succeeds or fails */
    void onRequirementResult(@NonNull Requirement requirement, @NonNull Result result);
  }

  /**
   * By calling this method, you indicate that you want to start the process of resolution.
   *
   * @see #detach()
   * @see #startResolution()
   * @see #meetsRequirement()
   */
  void attach(@NonNull Activity activity, @NonNull Callback callback);

  /**
   * The requirement will not attempt to resolve itself and also will not call the callback.
   *
   * @see #attach(Activity, Callback)
   * @see #startResolution()
   * @see #meetsRequirement()
   */
  void detach();

  /**
   * @return {@code true} if the requirement was met, {@code false} otherwise.
   *
   * @see #attach(Activity, Callback)
   * @see #detach()
   * @see #startResolution()
   */
  @SuppressWarnings("unused")
  boolean meetsRequirement();

  /**
   * Called once the Requirement is not met and it's time to do whatever may be necessary
   * to resolve it.
   *
   * After this method is called, {@code onRequirementResult} will be called at some point.
   *
   * @see #attach(Activity, Callback)
   * @see #detach()
   * @see #meetsRequirement()
   */
  void startResolution();


  /**
   * Override this method if you required to perform some actions when the activity result is
   * received.
   *
   * @see AppCompatActivity#onActivityResult(int, int, Intent)
   */
  boolean onActivityResult(int requestCode, int resultCode, Intent data);

  /**
   * Override this method to react to the permission request results
   * @see AppCompatActivity#onRequestPermissionsResult(int, String[], int[])
   */
  @TargetApi(VERSION_CODES.M)
  boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults);
}
