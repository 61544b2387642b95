/*
 * Host part of the spinner device stand-in, not app code: makes the Robolectric phone one that
 * supports Bluetooth LE, has Bluetooth turned on and whose user has granted the location
 * permission, then puts one stand-in spinner (Spinner) in range, advertising.
 */
package com.briritra.ctrl.host.device;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class SpinnerHost {

    public static Spinner install() {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        final Spinner spinner = new Spinner(adapter, "C0:FF:EE:00:00:01", "CTRL", "CT0000421");
        spinner.advertise(-55);
        return spinner;
    }

    private SpinnerHost() {
    }
}
