/*
 * Caches each device's name, serial number and color in SharedPreferences, with one preference
 * file per MAC address. set merges a device into the stored values and returns the result read
 * back. get rebuilds a CtrlDevice from the stored strings, or returns null when none are stored.
 */
package com.briritra.ctrl.android.sdk.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briritra.ctrl.android.sdk.CtrlColor;
import com.briritra.ctrl.android.sdk.CtrlDevice;
import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

@PrivateApi
public abstract class CtrlDeviceInfo {

	@NonNull
	public static CtrlDeviceInfo create(@NonNull Context context) {
		return new Impl(context);
	}

	/**
	 * @param address mac address
	 * @return stored device info or null if nothing is stored for this address
	 */
	@Nullable
	public abstract CtrlDevice get(@NonNull String address);

	public abstract CtrlDevice set(@NonNull String address, @Nullable CtrlDevice device);

	private static class Impl extends CtrlDeviceInfo {

		/**
		 * Short keys, written inside each device's own preference file.
		 */
		private static final String KEY_COLOR = "c";
		private static final String KEY_NAME = "n";
		private static final String KEY_SERIAL = "s";

		private final Context context;

		Impl(@NonNull Context context) {
			this.context = context;
		}

		@Nullable
		@Override
		public CtrlDevice get(@NonNull String address) {
			return obtain(preferences(address));
		}

		@Override
		public CtrlDevice set(@NonNull String address,
							  @Nullable CtrlDevice device) {
			SharedPreferences preferences = preferences(address);

			String color = null,
				name = null,
				serial = null;
			// For a null device all three values stay null, and putString with null removes each
			// key, so the entry is cleared and get then returns null.
			if (device != null) {
				CtrlColor deviceColor = device.color();
				color = deviceColor != null
					? deviceColor.value()
					: preferences.getString(KEY_COLOR, null);

				// Empty values keep what is stored: with name "A" stored and an incoming device
				// whose name is empty, the name stays "A".
				name = !TextUtils.isEmpty(device.deviceName())
					? device.deviceName()
					: preferences.getString(KEY_NAME, null);

				serial = !TextUtils.isEmpty(device.serialNumber())
					? device.serialNumber()
					: preferences.getString(KEY_SERIAL, null);
			}

			preferences
				.edit()
				.putString(KEY_COLOR, color)
				.putString(KEY_NAME, name)
				.putString(KEY_SERIAL, serial)
				.apply();

			// apply updates the in-memory preferences at once, so this read sees the values just
			// written.
			return get(address);
		}

		@NonNull
		private SharedPreferences preferences(@NonNull String address) {
			return context.getSharedPreferences(preferenceName(address), Context.MODE_PRIVATE);
		}

		@NonNull
		private static String preferenceName(@NonNull String address) {
			// The file is named from the address's hashCode, so equal address strings always map
			// to the same file.
			return "ctrl_" + address.hashCode();
		}

		@Nullable
		private static CtrlDevice obtain(@NonNull SharedPreferences preferences) {
			String color = preferences.getString(KEY_COLOR, null),
				name = preferences.getString(KEY_NAME, null),
				serial = preferences.getString(KEY_SERIAL, null);

			// A device is returned if any one field is non-empty; the other fields may be null.
			if (!TextUtils.isEmpty(color) || !TextUtils.isEmpty(name) || !TextUtils.isEmpty(serial)) {
				return new CtrlDevice(CtrlColor.forValue(color), name, serial);
			} else {
				return null;
			}
		}
	}
}
