package com.briritra.ctrl.android.sdk.scan;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import com.briritra.ctrl.android.sdk.CtrlDevice;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.Locale;

/**
 * Single result for BLE scanner.
 */
public class CtrlScanResult implements Parcelable {

    /**
     * Cached CTRL device that could be available for given BLE device. It's available only if CTRL SDK can recognize
     * certain identifier to be related to CTRL device.
     */
    @Nullable
    private final CtrlDevice device;

    /**
     * Equality and hash code depend only on this device. Two results for the same device with
     * different rssi or CTRL device are equal.
     */
    @PrivateApi
    @NonNull
    private final BluetoothDevice bluetoothDevice;


    private final int rssi;

    /**
     * Constructs result for BLE scanner.
     *
     * @param bluetoothDevice Bluetooth device
     * @param rssi            signal value
     */
    @PrivateApi
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public CtrlScanResult(@NonNull final BluetoothDevice bluetoothDevice, final int rssi) {
        // Built without a CTRL device, so device() returns null for these results.
        this(bluetoothDevice, rssi, null);
    }

    /**
     * Constructs result for BLE scanner.
     *
     * @param bluetoothDevice Bluetooth device
     * @param rssi            signal value
     * @param device          cached CTRL device
     */
    @PrivateApi
    public CtrlScanResult(@NonNull final BluetoothDevice bluetoothDevice,
                          final int rssi,
                          @Nullable final CtrlDevice device) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.device = device;
    }

    /**
     * Returns optional {@link CtrlDevice}. It's available only if CTRL SDK can recognize
     * certain identifier to be related to CTRL device. If such information is unavailable, object is missing.
     *
     * @return CTRL device or <code>null</code> if device is not supported by this SDK
     */
    @Nullable
    public CtrlDevice device() {
        return this.device;
    }

    /**
     * Returns Bluetooth device.
     *
     * @return device
     */
    @PrivateApi
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public BluetoothDevice bluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Returns device name (could be null).
     *
     * @return device name or <code>null</code> if unspecified
     */
    public String deviceName() {
        return bluetoothDevice.getName();
    }

    /**
     * Returns device address.
     *
     * @return device address
     */
    public String deviceAddress() {
        return bluetoothDevice.getAddress();
    }

    /**
     * Returns signal strength value.
     *
     * @return rssi signal value
     */
    public int rssi() {
        return rssi;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final CtrlScanResult that = (CtrlScanResult) o;
        // rssi and device are ignored here. The scanner relies on this to replace an older reading
        // of the same device in its set.
        return bluetoothDevice.equals(that.bluetoothDevice);
    }

    @Override
    public int hashCode() {
        return bluetoothDevice.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        // Locale.US keeps the output independent of the default locale. The name may print as
        // null.
        return String.format(Locale.US,
                "CtrlScanResult(address='%s', name='%s', rssi='%s', device='%s')",
                deviceAddress(), deviceName(), rssi, device
        );
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors, so no flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order is Bluetooth device, CTRL device, rssi. The Parcel constructor must read
        // in exactly this order.
        dest.writeParcelable(this.bluetoothDevice, flags);
        // May write a null device; readParcelable then returns null.
        dest.writeParcelable(this.device, flags);
        dest.writeInt(this.rssi);
    }

    protected CtrlScanResult(final Parcel in) {
        // Reads in the order writeToParcel wrote.
        this.bluetoothDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        this.device = in.readParcelable(CtrlDevice.class.getClassLoader());
        this.rssi = in.readInt();
    }

    public static final Creator<CtrlScanResult> CREATOR = new Creator<CtrlScanResult>() {
        public CtrlScanResult createFromParcel(final Parcel source) {
            return new CtrlScanResult(source);
        }

        public CtrlScanResult[] newArray(final int size) {
            return new CtrlScanResult[size];
        }
    };

}
