/*
 * Turns media controller callbacks for transport state, browse result, position, duration and
 * volume into broadcasts on a single action. Each intent carries an int event code under "key" and
 * a Bundle of event data under "value", so receivers switch on the code to know which bundle
 * fields to read. Nothing is sent when the context is null.
 */
package com.zalrenex.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MediaControllerListenerBroadcast extends
		UPnPMediaControllerListenerImpl {
	private static final String tag = "com.signagesky.dlna.MediaControllerListenerBroadcast";
	public static final int ON_DEVICE_ADDED = 1;
	private static final int ON_DEVICE_REMOVED = 2;
	private static final int ON_MEDIAINFO = 3;
	public static final int ON_STATE_CHANGED = 4;
	public static final int ON_DURATION_CHANGED = 5;
	public static final int ON_POSITION_CHANGED = 6;
	public static final int ON_VOLUME_CHANGED = 7;
	public static final int ON_MEDIA_SERVER = 100;
	private static final int ON_MEDIA_SERVER_FILES = 101;
	private Context mContext;

	/**
	 * MediaRenderListenerBroadcast uses the same action and extra keys, so one receiver gets both;
	 * its codes start at 10000, which keeps them apart from these.
	 */
	public static final String ACTION = "com.signagesky.dlna.BroadcastListener";
	public static final String EXTRA_KEY = "key";
	public static final String EXTRA_VALUE = "value";

	public MediaControllerListenerBroadcast(Context context) {
		mContext = context;
	}

	@Override
	public void onTransportStateChange(String state) {
		Log.d(tag, "playState:" + state);
		if (mContext != null) {
			Bundle bundle = new Bundle();
			bundle.putString("playStateString", state);

			Intent intent = new Intent(ACTION);
			intent.putExtra(EXTRA_KEY, ON_STATE_CHANGED);
			intent.putExtra(EXTRA_VALUE, bundle);
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public void OnBrowserResult(boolean sync) {
		Log.d(tag, "OnBrowserResult sync:" + sync);
		if (mContext != null) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("sync", sync);

			Intent intent = new Intent(ACTION);
			// Browse results use code 101, with a single boolean under "sync".
			intent.putExtra(EXTRA_KEY, ON_MEDIA_SERVER_FILES);
			intent.putExtra(EXTRA_VALUE, bundle);
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public void onPositionChange(int currentPos, int totalPos) {
		if (mContext != null) {
			Bundle bundle = new Bundle();
			// Position and duration travel together in one bundle, so receivers get both values
			// from a single event.
			bundle.putInt("position", currentPos);
			bundle.putInt("duration", totalPos);

			Intent intent = new Intent(ACTION);
			intent.putExtra(EXTRA_KEY, ON_POSITION_CHANGED);
			intent.putExtra(EXTRA_VALUE, bundle);
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public void onDurationChange(int pos) {
		if (mContext != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("duration", pos);

			Intent intent = new Intent(ACTION);
			intent.putExtra(EXTRA_KEY, ON_DURATION_CHANGED);
			intent.putExtra(EXTRA_VALUE, bundle);
			mContext.sendBroadcast(intent);
		}
	}
	
	@Override
	public void OnVolumeChange(long volume) {
		if (mContext != null) {
			Bundle bundle = new Bundle();
			// The long volume is cast to int, which keeps only its low 32 bits.
			bundle.putInt("volume", (int) volume);

			Intent intent = new Intent(ACTION);
			intent.putExtra(EXTRA_KEY, ON_VOLUME_CHANGED);
			intent.putExtra(EXTRA_VALUE, bundle);
			mContext.sendBroadcast(intent);
		}
	}
}
