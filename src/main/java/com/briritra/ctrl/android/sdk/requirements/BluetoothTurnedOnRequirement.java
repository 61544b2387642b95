/*
 * Checks that the device has a Bluetooth adapter and that it is enabled. If not, it asks the
 * system to show its enable-Bluetooth prompt and waits for the activity result forwarded by the
 * host.
 */
package com.briritra.ctrl.android.sdk.requirements;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import static android.app.Activity.RESULT_OK;

public class BluetoothTurnedOnRequirement extends AbsRequirement {
  private static final int REQUEST_CODE = 0x10;

  @Override
  public boolean meetsRequirement() {
    BluetoothManager manager =
        (BluetoothManager) activity().getSystemService(Context.BLUETOOTH_SERVICE);

    BluetoothAdapter adapter = manager.getAdapter();

    // A device without an adapter counts as not met, not as an error.
    return adapter != null && adapter.isEnabled();
  }

  @Override
  public void startResolution() {
    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    activity().startActivityForResult(enableBtIntent, REQUEST_CODE);
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if(REQUEST_CODE == requestCode) {
      // Only RESULT_OK resolves; a declined prompt becomes NOT_RESOLVED, which ends the whole
      // check with onCancelledResolution.
      deliverResult(RESULT_OK == resultCode ? Result.RESOLVED : Result.NOT_RESOLVED);
      return true;

    } else {
      return false;
    }
  }
}
