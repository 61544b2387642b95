package com.briritra.ctrl.android.sdk.requirements;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build.VERSION_CODES;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.utils.BuildUtils;
import com.briritra.ctrl.android.sdk.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A facade to interact with work with CtrlRequirements as a single entity.
 *
 * Create the instance through a {@link Builder} or convenience {@link #create(Activity, Callbacks)}
 * method, then call {@link #start()} in {@link android.app.Activity#onStart()},
 * {@link #onActivityResult(int, int, Intent)} in {@link Activity#onActivityResult(int, int, Intent)}
 * and finally {@link #onRequestPermissionsResult(int, String[], int[])} from
 * {@link android.app.Activity#onRequestPermissionsResult(int, String[], int[])}}
 *
 * @see Builder
 * @see Callbacks
 */
public abstract class CtrlRequirements {

  /**
   * Creates a {@link CtrlRequirements} instance with standard Activities set up.
   *
   * @param activity Current parent activity
   * @param callbacks to call when the requirements check succeeds
   *
   * @return The {@link CtrlRequirements} instance.
   *
   * @see LocationServicesOnRequirement
   * @see LocationPermissionRequirement
   * @see BluetoothSupportedRequirement
   * @see BluetoothTurnedOnRequirement
   * @see #create(Activity, Callbacks, boolean)
   */
  @NonNull
  public static CtrlRequirements create(@NonNull Activity activity, @NonNull Callbacks callbacks) {
    // Same as the three-argument form with the network requirement left out.
    return create(activity, callbacks, false);
  }


  /**
   * Creates a {@link CtrlRequirements} instance with standard Activities set up.
   *
   * @param activity Current parent activity
   * @param callbacks to call when the requirements check succeeds
   * @param networkIsRequired set this to {@code true} if the activity/service needs network
   *                connection. The {@link NetworkConnectionRequirement} will be added.
   *
   * @return The {@link CtrlRequirements} instance.
   *
   * @see LocationServicesOnRequirement
   * @see LocationPermissionRequirement
   * @see BluetoothSupportedRequirement
   * @see BluetoothTurnedOnRequirement
   * @see NetworkConnectionRequirement
   */
  @NonNull
  public static CtrlRequirements create(@NonNull Activity activity, @NonNull Callbacks callbacks,
      boolean networkIsRequired) {

    // The location permission and location services checks are only added on API 23 (M) and above.
    boolean isM = BuildUtils.canIUse(VERSION_CODES.M);

    // Order matters. Checks run in this order and the run stops at the first requirement that is
    // not resolved, so Bluetooth support is checked before Bluetooth being on, and the permission
    // before location services.
    return builder(activity, callbacks)
        .addRequirement(new BluetoothSupportedRequirement())
        .addRequirement(new BluetoothTurnedOnRequirement())
        .addRequirementIf(isM, new LocationPermissionRequirement())
        .addRequirementIf(isM, new LocationServicesOnRequirement())
        .addRequirementIf(networkIsRequired, new NetworkConnectionRequirement())
        .build();
  }

  /*
   * Create a default instance of {@link Builder}.
   *
   * @return {@link Builder} instance to set preferences and create possible error handler call
   *
   * @see Builder
   */
  @NonNull
  public static Builder builder(@NonNull Activity activity, @NonNull Callbacks callbacks) {
    // Every call returns a new, empty builder.
    return new Builder(activity, callbacks);
  }

  /**
   * Call this from the {@link AppCompatActivity#onStart()} or {@link Fragment#onStart()} once
   * you're ready to start the Android and Application requirements check.
   */
  public abstract void start();

  /**
   * @return Return the return value that was returned by the called {@link Requirement} instance.
   *
   * @see AppCompatActivity#onActivityResult(int, int, Intent)
   */
  public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

  /**
   * @return Return the value that was returned by the called {@link Requirement} instance.
   *
   * @see AppCompatActivity#onRequestPermissionsResult(int, String[], int[])
   */
  @TargetApi(VERSION_CODES.M)
  public abstract boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults);

  /**
   * Implement these callbacks to handle the result of the checks.
   *
   * @see CtrlRequirements
   */
  @SuppressWarnings({"SameReturnValue", "unused"})
  public interface Callbacks {

    /**
     * Called once the requirements check starts.
     *
     * It doesn't actually mean any requirement will be necessarily displayed, only that
     * {@link #start()} has started a new check.
     */
    void onRequirementsCheckStarted();

    /**
     * Once all checks are ok, this method will be called.
     */
    void onSuccess(@NonNull CtrlRequirements ctrlRequirements);


    /**
     * Called if the resolution of a requirement was cancelled or did not succeed
     * (its result was {@link Requirement.Result#NOT_RESOLVED}).
     *
     * @param requirement The requirement that caused the cancellation.
     */
    void onCancelledResolution(@NonNull CtrlRequirements ctrlRequirements,
        @NonNull Requirement requirement);

    /**
     * Called if there is at least one requirement that has failed and its resolution type
     * was {@link Requirement.Result#UNRESOLVABLE}.
     */
    void onNotResolvable(@NonNull CtrlRequirements ctrlRequirements,
        @NonNull Requirement requirement);
  }

  /**
   * Builder can be obtained through {@link #builder(Activity, Callbacks)}.
   *
   * Requirements are checked in the order they were added to the Builder instance
   *
   * @see Callbacks
   */
  @SuppressWarnings("WeakerAccess")
  public static class Builder {
    /**
     * Kept in insertion order, which is the order the checks run. Duplicates are not filtered out.
     */
    final List<Requirement> requirements;
    final Activity activity;
    final Callbacks callbacks;

    @PrivateApi
    Builder(@NonNull Activity activity, @NonNull Callbacks callbacks) {
      this.activity = activity;
      this.callbacks = callbacks;
      // The capacity is only an initial size; the list grows as needed.
      this.requirements = new ArrayList<>(3);
    }

    /**
     * Adds a new {@link Requirement} to the list.
     *
     * @param requirement to add to the list
     *
     * @return This builder
     */
    public Builder addRequirement(@NonNull Requirement requirement) {
      requirements.add(requirement);
      return this;
    }

    /**
     * Adds new {@link Requirement} to the list if condition is met.
     * This method is useful when some requirements may not be necessary in certain cases,
     * such as LocationPermissionRequirement for devices running lower than API 23, for example.
     *
     * @param condition decides whether to add the requirement
     * @param requirement to add to the list
     *
     * @return This builder
     */
    @SuppressWarnings("WeakerAccess")
    public Builder addRequirementIf(boolean condition, @NonNull Requirement requirement) {
      // When the condition is false the requirement is dropped, although the caller has already
      // constructed it.
      if(condition) {
        requirements.add(requirement);
      }
      return this;
    }

    /**
     * Adds a collection of requirements to the list.
     *
     * @param requirements to add to the list
     *
     * @return This builder
     */
    public Builder addRequirements(@NonNull Collection<Requirement> requirements) {
      for(Requirement requirement : requirements) {
        // Checked entry by entry. Entries before a null one have already been added when the check
        // fails.
        Preconditions.checkNonNull(requirement, "Cannot add null requirement");
        this.requirements.add(requirement);
      }

      return this;
    }

    /**
     * Adds new {@link Requirement} to the list if condition is met.
     * This method is useful when some requirements may not be necessary in certain cases,
     * such as LocationPermissionRequirement for devices running lower than API 23, for example.
     *
     * @param condition decides whether to add the requirements
     * @param requirements to add to the list
     *
     * @return This builder
     */
    @SuppressWarnings("WeakerAccess")
    public Builder addRequirementsIf(
        boolean condition, @NonNull Collection<Requirement> requirements) {
      if(condition) {
        // The whole collection is added or skipped as one unit.
        addRequirements(requirements);
      }
      return this;
    }

    /**
     * Constructs the {@link CtrlRequirements} instance from the data provided to the {@link Builder},
     * including the supplied {@link Activity} and {@link Callbacks} instances. Make sure to call
     * {@link CtrlRequirements#start()} in the {@link AppCompatActivity#onStart()} for the
     * requirements check to start
     *
     * @return Constructed CtrlRequirements instance.
     */
    public CtrlRequirements build() throws IllegalStateException {
      // An empty list is rejected here, so a built instance always has at least one requirement to
      // run.
      if(requirements.size() == 0) {
        throw new IllegalStateException("There were no requirements added. Cannot proceed");

      } else {
        // The instance wraps this builder's list as an unmodifiable view without copying it.
        // Requirements added to the builder afterwards are therefore also seen by it.
        return new CtrlRequirementsImpl(this);
      }
    }
  }
}
