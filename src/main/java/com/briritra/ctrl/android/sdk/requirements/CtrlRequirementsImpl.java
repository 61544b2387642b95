/*
 * Runs the builder's requirements one after another against one activity. start() copies the
 * source list into a deque, and validate() walks it: the head is attached and either popped when
 * met or asked to start its resolution, pausing the walk. onRequirementResult then resumes on
 * RESOLVED or clears the deque and reports on failure. Activity and permission results go only to
 * the head requirement. A lifecycle listener records when the activity stops and, on destroy,
 * detaches the pending requirement and drops the activity and callbacks.
 */
package com.briritra.ctrl.android.sdk.requirements;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;
import com.briritra.ctrl.android.sdk.requirements.Requirement.Result;
import com.briritra.ctrl.android.sdk.utils.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

@PrivateApi
class CtrlRequirementsImpl extends CtrlRequirements implements Requirement.Callback {
  private final List<Requirement> requirementsSource;

  private Activity activity;
  private Callbacks callbacks;

  /**
   * Requirements not yet passed, with the head being the one currently attached; null before the
   * first start() and empty after a check succeeds or fails.
   */
  private Deque<Requirement> requirements;

  private boolean currentActivityStopped;
  /**
   * Set only by onActivityResult, and consumed by the next start().
   */
  private boolean shouldSkipOnStartValidation;

  CtrlRequirementsImpl(@NonNull Builder builder) {
    requirementsSource = Collections.unmodifiableList(builder.requirements);
    activity = builder.activity;
    callbacks = builder.callbacks;

    activity.getApplication().registerActivityLifecycleCallbacks(
        new ActivityLifecycleCallbacksAdapter() {
          @Override
          public void onActivityStopped(Activity activity) {
            if(activity == CtrlRequirementsImpl.this.activity) {
              currentActivityStopped = true;
            }
          }

          @Override
          public void onActivityDestroyed(Activity activity) {
            if (activity == CtrlRequirementsImpl.this.activity) {
              activity.getApplication().unregisterActivityLifecycleCallbacks(this);

              Requirement requirement = pendingRequirement();

              if (requirement != null) {
                requirement.detach();
              }

              if (requirements != null) {
                requirements.clear();
              }

              // Clean up any references we have in fields
              CtrlRequirementsImpl.this.activity = null;
              CtrlRequirementsImpl.this.callbacks = null;
            }
          }
        });
  }

  @Override
  public void start() {
    // A new pass begins only when no check is in progress, so a start() while a resolution is
    // pending leaves the current head waiting for its result.
    if(!shouldSkipOnStartValidation && (requirements == null || requirements.size() == 0)) {
      // No check in progress, start over from the first requirement
      callbacks.onRequirementsCheckStarted();
      requirements = new ArrayDeque<>(requirementsSource);
      validate();
    }

    currentActivityStopped = false;
    shouldSkipOnStartValidation = false;
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    Requirement requirement = pendingRequirement();
    boolean result = requirement != null && requirement.onActivityResult(requestCode, resultCode, data);

    // Example: Bluetooth is the last requirement, and the system prompt stopped the activity. Its
    // handler delivers RESOLVED, which pops it and reaches onSuccess, so the deque is already
    // empty here; the restart that follows would otherwise run the whole check again.
    if (result && requirements.size() == 0 && currentActivityStopped) {
      // The Activity will be re-started; skip the validation in the following start() call
      shouldSkipOnStartValidation = true;
    }

    return result;
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    Requirement requirement = pendingRequirement();
    return requirement != null && requirement.onRequestPermissionsResult(requestCode, permissions,
        grantResults);
  }

  @Override
  public void onRequirementResult(@NonNull Requirement requirement, @NonNull Result result) {
    // Detached before any callback runs, so a finished requirement keeps no activity or callback
    // while the next one is validated.
    requirement.detach();
    Callbacks callbacks = callbacks();

    switch (result) {
      case UNRESOLVABLE:
        requirements.clear();
        callbacks.onNotResolvable(this, requirement);
        break;
      case NOT_RESOLVED:
        requirements.clear();
        callbacks.onCancelledResolution(this, requirement);
        break;
      case RESOLVED:
        // The head is always the requirement that just reported, since only the head is ever
        // attached.
        requirements.pop();
        validate();
        break;
    }
  }

  @Nullable
  private Requirement pendingRequirement() {
    return requirements != null && requirements.size() > 0 ? requirements.peek() : null;
  }

  private void validate() {
    Requirement requirement = pendingRequirement();

    if(requirement != null) {
      // Attaching comes before meetsRequirement because AbsRequirement subclasses read activity()
      // inside their checks.
      requirement.attach(activity(), this);

      if(!requirement.meetsRequirement()) {
        requirement.startResolution();

      } else {
        requirement.detach();
        requirements.pop();

        if (pendingRequirement() != null) {
          // Recursion adds one frame for each consecutive requirement that is already met.
          validate();
        } else {
          callbacks().onSuccess(this);
        }
      }

    } else {
      // Reached when the requirement that just resolved was the last in the deque.
      callbacks().onSuccess(this);
    }
  }

  @NonNull
  private Activity activity() {
    // Fails once onActivityDestroyed has nulled the field, as does callbacks() below.
    Preconditions.checkNonNull(activity, "CtrlRequirements is not attached to any activity");
    return activity;
  }

  @NonNull
  private Callbacks callbacks() {
    Preconditions.checkNonNull(callbacks, "CtrlRequirements is not attached to any activity");
    return callbacks;
  }
}
