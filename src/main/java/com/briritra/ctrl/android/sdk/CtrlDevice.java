/*
 * Holds the color, name and serial number of a Ctrl device, any of which may be null, and lets the
 * object be sent through an Android Parcel. writeToParcel and the Parcel constructor, reached
 * through CREATOR, must write and read the same three values in the same order: color ordinal,
 * then name, then serial number.
 */
package com.briritra.ctrl.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

/**
 * Represents the properties of a Ctrl device.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class CtrlDevice implements Parcelable {

    @Nullable
    private final CtrlColor color;

    @Nullable
    private final String deviceName;

    @Nullable
    private final String serialNumber;

    @PrivateApi
    public CtrlDevice(@Nullable CtrlColor color, @Nullable String deviceName, @Nullable String serialNumber) {
        this.color = color;
        this.deviceName = deviceName;
        this.serialNumber = serialNumber;
    }

    /**
     * The color of the Ctrl device or {@code null} if unknown.
     */
    @Nullable
    public CtrlColor color() {
        return color;
    }

    /**
     * The name of the Ctrl device or {@code null} if unknown.
     */
    @Nullable
    public String deviceName() {
        return deviceName;
    }

    /**
     * The serial number of the Ctrl device or {@code null} if unknown.
     */
    @PrivateApi
    @Nullable
    public String serialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "CtrlDevice{" +
                "color=" + color +
                ", deviceName='" + deviceName + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // No special content such as file descriptors is written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null color is written as -1, and any other color as its enum ordinal. The ordinal
        // follows CtrlColor's declaration order, so BLACK_GREEN is written as 3.
        dest.writeInt(this.color == null ? -1 : this.color.ordinal());
        dest.writeString(this.deviceName);
        dest.writeString(this.serialNumber);
    }

    protected CtrlDevice(Parcel in) {
        int colorOrdinal = in.readInt();
        // Reverses the -1 convention used in writeToParcel; an ordinal outside the values array
        // throws ArrayIndexOutOfBoundsException.
        this.color = colorOrdinal == -1 ? null : CtrlColor.values()[colorOrdinal];
        this.deviceName = in.readString();
        this.serialNumber = in.readString();
    }

    // Android uses this to rebuild instances from a Parcel and to allocate typed arrays of them.
    public static final Creator<CtrlDevice> CREATOR = new Creator<CtrlDevice>() {
        @Override
        public CtrlDevice createFromParcel(Parcel source) {
            return new CtrlDevice(source);
        }

        @Override
        public CtrlDevice[] newArray(int size) {
            return new CtrlDevice[size];
        }
    };
}
