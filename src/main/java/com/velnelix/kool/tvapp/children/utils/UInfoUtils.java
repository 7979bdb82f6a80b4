/*
 * Builds a device id as a 36-character UUID string from the phone's device id, SIM serial and
 * Android id, using the given Context's services.
 */
package com.velnelix.kool.tvapp.children.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class UInfoUtils {
	private final Context context;

	public UInfoUtils(Context context) {
		this.context = context;
	}

	/**
	 * This device's unique id, made from its device id, SIM serial and Android id.
	 */
	public String getDeviceUniqueId() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Prefixing "" turns a null value into "null", so hashCode never fails. The Android id
		// hash fills the high half of the UUID, and the device and serial hashes fill the low
		// half.
		String tmDevice = "" + tm.getDeviceId();
		String tmSerial = "" + tm.getSimSerialNumber();
		String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode()).toString();
	}
}
