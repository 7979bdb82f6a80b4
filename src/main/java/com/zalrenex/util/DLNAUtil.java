package com.zalrenex.util;

import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class DLNAUtil {
	public static String getModelName() {
		return Build.MODEL;
	}

	/**
	 * This device's IPv4 address, or null when it has none.
	 */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * "HH:MM:SS" (seconds may carry a fraction) in milliseconds; 0 when it cannot be read.
	 */
	public static int getTime(String time) {
		try {
			String[] parts = time.trim().split(":");
			double seconds = 0;
			for (String part : parts) {
				seconds = seconds * 60 + Double.parseDouble(part);
			}
			return (int) Math.round(seconds * 1000);
		} catch (Exception e) {
			return 0;
		}
	}
}
