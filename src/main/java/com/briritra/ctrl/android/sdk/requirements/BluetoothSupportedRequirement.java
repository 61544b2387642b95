package com.briritra.ctrl.android.sdk.requirements;

import android.content.pm.PackageManager;

/**
 * Checks whether the device supports Bluetooth LE. This requirement cannot be resolved
 * by the application as app cannot affect the hardware support.
 *
 * <p>This resolution essentially instantly fails if this requirement is not met.</p>
 */
public class BluetoothSupportedRequirement extends AbsRequirement {

  @Override
  public boolean meetsRequirement() {
    // Requires the attached state, because the package manager comes from activity().
    return activity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  @Override
  public void startResolution() {
    // Delivered synchronously inside startResolution(), so the caller gets the result before this
    // method returns.
    deliverResult(Result.UNRESOLVABLE);
  }
}
