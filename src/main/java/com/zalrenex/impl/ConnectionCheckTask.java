/*
 * Passes a connection-check result through unchanged and, on the UI thread, restarts the UPnP
 * stack and shows a lost-device toast when the result is nonzero.
 */
package com.zalrenex.impl;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

class ConnectionCheckTask extends AsyncTask<Integer, Void, Integer> {
	private final Context context;

	ConnectionCheckTask(Context context) {
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		return params[0];
	}

	@Override
	protected void onPostExecute(Integer result) {

		if (result != 0) {
			UPnPMediaController.Refresh();
			((Activity) context).runOnUiThread(new LostDeviceToast(context));
		}
	}
}
