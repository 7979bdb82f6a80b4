package com.zalrenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalrenex.impl.MediaControllerListenerBroadcast;
import com.zalrenex.impl.MediaRenderListenerBroadcast;
import com.zalrenex.impl.UPnPMediaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: a renderer and a controller on one device, as an app uses them.
 * Run: mvn test -Dtest=DlnaExample. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaExample {
	@Test
	public void example() {
		Application app = RuntimeEnvironment.getApplication();
		ZalreNex dlna = ZalreNex.get();
		dlna.initializeDLNATV();                                            // renderer + controller
		dlna.setMediaRenderListener(new MediaRenderListenerBroadcast(app)); // TV side: requests as broadcasts
		UPnPMediaController.addListener(new MediaControllerListenerBroadcast(app)); // controller side

		ZalreNex.setCurrentDevice(ZalreNex.getDeviceByIndex(0).id);        // the renderer found
		dlna.sendRemotePlay("http://127.0.0.1/film.mp4", "");
		dlna.play();
		dlna.notifyDurationChange(600);                                     // the TV's player reports
		dlna.notifyPositionChange(42);
		dlna.getPlaybackPosition();                                         // the controller asks
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("renderer found: " + ZalreNex.getDeviceByIndex(0).name);
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			System.out.println("broadcast " + i.getIntExtra("key", 0) + ": " + i.getBundleExtra("value"));
		}
		dlna.unInitializeDLNATV();
	}
}
