/*
 * Requires a network connection as reported by NetworkUtils.isConnected. When there is none, a
 * dialog offers to open the system wireless settings for a result. On return, the connection is
 * tested again to decide between RESOLVED and NOT_RESOLVED.
 */
package com.briritra.ctrl.android.sdk.requirements;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.R;
import com.briritra.ctrl.android.sdk.utils.NetworkUtils;

import static android.provider.Settings.ACTION_WIRELESS_SETTINGS;
import static com.briritra.ctrl.android.sdk.requirements.Requirement.Result.NOT_RESOLVED;
import static com.briritra.ctrl.android.sdk.requirements.Requirement.Result.RESOLVED;

public class NetworkConnectionRequirement extends AbsRequirement {
  private static final int REQUEST_CODE = 0x80;

  @Override
  public boolean meetsRequirement() {
    return hasConnection(activity());
  }

  @Override
  public void startResolution() {
    // Set when OK is pressed, so the dismissal that follows the click does not also report
    // NOT_RESOLVED; the result then comes from onActivityResult.
    LaunchedFlag flag = new LaunchedFlag();

    new AlertDialog.Builder(activity())
        .setTitle(R.string.ctrl_requirements_network_connection_resolution_title)
        .setMessage(formatMessage(R.string.ctrl_requirements_network_connection_resolution_message))
        .setPositiveButton(R.string.ctrl_requirements_ok, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            flag.launched(true);
            Intent wirelessSettingsIntent = new Intent(ACTION_WIRELESS_SETTINGS);
            activity().startActivityForResult(wirelessSettingsIntent, REQUEST_CODE);
          }
        })
        .setNegativeButton(R.string.ctrl_requirement_cancel, null)
        .setOnDismissListener(new OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            if (!flag.launched()) {
              // Cancel, or any other dismissal without OK, fails the requirement immediately.
              deliverResult(NOT_RESOLVED);
            }
          }
        }).show();
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if(REQUEST_CODE == requestCode) {
      // The result code from the settings screen is not used; a connection present after returning
      // is what counts, even one the user did not enable there.
      deliverResult(hasConnection(activity()) ? RESOLVED : NOT_RESOLVED);
      return true;

    } else {
      return false;
    }
  }

  /**
   * Shared by the first check and the re-check after the settings screen, so both use the same
   * test.
   */
  private static boolean hasConnection(@NonNull Context context) {
    return NetworkUtils.isConnected(context);
  }
}
