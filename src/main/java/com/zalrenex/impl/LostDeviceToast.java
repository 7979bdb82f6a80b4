/*
 * Shows a short lost-device toast with the stored context; ConnectionCheckTask posts it to the
 * activity's UI thread.
 */
package com.zalrenex.impl;

import android.content.Context;
import android.widget.Toast;

class LostDeviceToast implements Runnable {

	private final Context context;

	LostDeviceToast(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		Toast.makeText(context, "设备丢失，请检查设备", Toast.LENGTH_SHORT).show();
	}
}
