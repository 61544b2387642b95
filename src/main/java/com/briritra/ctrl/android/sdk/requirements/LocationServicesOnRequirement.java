/*
 * Checks that either the GPS or the network location provider is enabled. If neither is, a dialog
 * offers to open the system location source settings for a result. When that result arrives, the
 * providers are checked again to choose RESOLVED or NOT_RESOLVED. Dismissing the dialog without
 * pressing OK reports NOT_RESOLVED at once.
 */
package com.briritra.ctrl.android.sdk.requirements;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build.VERSION_CODES;
import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.R;

import static android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS;
import static com.briritra.ctrl.android.sdk.requirements.Requirement.Result.NOT_RESOLVED;
import static com.briritra.ctrl.android.sdk.requirements.Requirement.Result.RESOLVED;

/**
 * Checks whether the device location sources are enabled (GPS or Network). The default
 * requirements only include this check on API level 23 and higher.
 */
@TargetApi(VERSION_CODES.M)
public class LocationServicesOnRequirement extends AbsRequirement {
  private static final int REQUEST_CODE = 0x40;

  @Override
  public boolean meetsRequirement() {
    return locationServicesEnabled(activity());
  }

  @Override
  public void startResolution() {
    showDialog();
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if(REQUEST_CODE == requestCode) {
      // The settings screen's result code is ignored; only the provider state after returning
      // decides. For example, enabling network location alone resolves it.
      deliverResult(locationServicesEnabled(activity()) ? RESOLVED : NOT_RESOLVED);
      return true;

    } else {
      return false;
    }
  }

  /**
   * Override this to show your Turn On Location Services dialog for user's convenience.
   */
  protected void showDialog() {
    // Pressing OK also dismisses the dialog. The flag stops that dismissal from reporting
    // NOT_RESOLVED, because the outcome will arrive through onActivityResult instead.
    LaunchedFlag flag = new LaunchedFlag();
    new AlertDialog.Builder(activity())
        .setTitle(R.string.ctrl_requirements_location_services_resolution_title)
        .setMessage(formatMessage(R.string.ctrl_requirements_location_services_resolution_message))
        .setPositiveButton(R.string.ctrl_requirements_ok, new OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            flag.launched(true);
            Intent locationSettingsIntent = new Intent(ACTION_LOCATION_SOURCE_SETTINGS);
            // Started for a result so that onActivityResult can re-check; the matching request
            // code is what lets this requirement claim it.
            activity().startActivityForResult(locationSettingsIntent, REQUEST_CODE);
          }
        })
        .setNegativeButton(R.string.ctrl_requirement_cancel, null)
        .setOnDismissListener(new OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            if (!flag.launched()) {
              // Cancel, or any dismissal without OK, ends the resolution here, and the check is
              // then cleared with onCancelledResolution.
              deliverResult(NOT_RESOLVED);
            }
          }
        }).show();
  }

  protected static boolean locationServicesEnabled(@NonNull Context context) {
    LocationManager locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Either provider is enough: GPS off with network location on returns true.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager
        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }
}
