package com.briritra.ctrl.android.sdk.requirements;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.R;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static com.briritra.ctrl.android.sdk.requirements.Requirement.Result.NOT_RESOLVED;
import static com.briritra.ctrl.android.sdk.requirements.Requirement.Result.RESOLVED;

/**
 * Checks whether the application has a permission to access fine location (like GPS source rather
 * than simply WiFi source). APIs before 23 never handled permissions for {@code fine_location}
 * so the permission was considered granted automatically.
 *
 * <p>If the user chose "never" in this prompt, a dialog explaining the need for the permission
 * and leading to the application settings is shown. Otherwise a denied permission ends in
 * {@link CtrlRequirements.Callbacks#onCancelledResolution(CtrlRequirements, Requirement)}.</p>
 *
 * @see CtrlRequirements.Callbacks
 */
@TargetApi(Build.VERSION_CODES.M)
public class LocationPermissionRequirement extends AbsRequirement {
  /**
   * Distinct from the other requirements' codes; permission results with any other code are
   * ignored here.
   */
  private static final int REQUEST_CODE = 0x20;
  /**
   * A one-element array, because requestPermissions takes an array. Index 0 is the only entry
   * read.
   */
  private static final String[] PERMISSION =  {ACCESS_FINE_LOCATION};

  @Override
  public boolean meetsRequirement() {
    // Calls the API 23 Activity method directly; the default requirements add this check only on M
    // and above.
    return activity().checkSelfPermission(PERMISSION[0]) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void startResolution() {
    Activity activity = activity();

    // The rationale is only offered after an earlier denial. The first request goes straight to
    // the system prompt.
    if(activity.shouldShowRequestPermissionRationale(PERMISSION[0])) {
      showPermissionRationale();

    } else {
      requestPermission();
    }
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    if(REQUEST_CODE == requestCode) {
      // An empty grantResults, as from an interrupted request, counts as denied.
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        deliverResult(RESOLVED);

      } else {
        // Once the user has chosen "never", a repeated request shows no system prompt, so the app
        // settings screen is offered instead.
        if (!activity().shouldShowRequestPermissionRationale(PERMISSION[0])) {
          // User has chosen "never" in this permission prompt
          showExplanationOnNever();
        } else {
          deliverResult(NOT_RESOLVED);
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Override this to show your "Should show permission rationale" for user's convenience.
   */
  protected void showPermissionRationale() {
    // Both buttons dismiss the dialog. The flag keeps a tap on OK from also being reported as
    // NOT_RESOLVED when the dismiss follows.
    LaunchedFlag flag = new LaunchedFlag();

    new AlertDialog.Builder(activity())
        .setTitle(R.string.ctrl_requirements_location_permission_rationale_title)
        .setMessage(formatMessage(R.string.ctrl_requirements_location_permission_rationale_message))
        .setPositiveButton(R.string.ctrl_requirements_ok, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Set before requesting, so the dismiss that follows this click sees it.
            flag.launched(true);
            requestPermission();
          }
        })
        .setNegativeButton(R.string.ctrl_requirement_cancel, null)
        .setOnDismissListener(new OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            if (!flag.launched()) {
              // Cancel, back and touching outside the dialog all end here as NOT_RESOLVED.
              deliverResult(NOT_RESOLVED);
            }
          }
        }).show();
  }

  /**
   * Should be called if user chose "never" in this permission prompt to show the user an explanation
   * on why the application cannot work without this permission.
   */
  protected void showExplanationOnNever() {
    // Same flag pattern as showPermissionRationale(): only dismissing without OK reports
    // NOT_RESOLVED.
    LaunchedFlag flag = new LaunchedFlag();

    new AlertDialog.Builder(activity())
        .setTitle(R.string.ctrl_requirements_location_permission_resolution_title)
        .setMessage(formatMessage(R.string.ctrl_requirements_location_permission_resolution_message))
        .setPositiveButton(android.R.string.ok, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            flag.launched(true);
            Intent permissionsIntent =
                new Intent(
                    ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity().getPackageName(), null));
            activity().startActivity(permissionsIntent);
          }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .setOnDismissListener(new OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            if (!flag.launched()) {
              deliverResult(NOT_RESOLVED);
            }
          }
        }).show();
  }

  /**
   * Call this for issuing a system-level permission request prompt
   */
  public void requestPermission() {
    // The answer comes back through the activity's onRequestPermissionsResult with REQUEST_CODE,
    // which the activity must forward to CtrlRequirements.
    activity().requestPermissions(PERMISSION, REQUEST_CODE);
  }
}
