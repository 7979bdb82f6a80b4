/*
 * Starts VendorServer on port 80 over stubs/vendor and launches the app, passing the optional
 * pageurl system property. It runs the main looper for about five seconds, then prints what the
 * app did: the URL the WebView last loaded, every dialog shown, the activities and services
 * started, the latest toast, and the rows the server appended to stats.csv. The server is stopped
 * in the finally block, so a failure while launching or reporting still frees the port.
 */
package com.velnelix.kool.tvapp.children;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import vendor.VendorServer;

/**
 * Starts the app as the launcher does, under Robolectric, against the vendor stand-in, and prints
 * what it showed: mvn test -Dtest=Start [-Dpageurl=URL] (see README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		HttpServer server = VendorServer.start(80, new File("stubs/vendor"));
		try {
			WebView wv = AppTest.webView(AppTest.launch(System.getProperty("pageurl")));
			// Each of the 50 rounds sleeps 100 ms and then idles the main looper. This gives
			// background work about five seconds to post results and runs what it posted.
			for (int i = 0; i < 50; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Application app = RuntimeEnvironment.getApplication();
			System.out.println("== page loaded: " + shadowOf(wv).getLastLoadedUrl());
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				System.out.println("== dialog" + (d.isShowing() ? " (showing): " : ": ")
						+ (d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d).getMessage()
								: d.toString()));
			}
			// getNextStartedActivity removes each intent it returns, so the loop drains the queue
			// and stops at null; the services loop works the same way.
			for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("== activity started: " + i);
			}
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				System.out.println("== service started: " + i);
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
			}
			File stats = new File("stubs/vendor/stats.csv");
			if (stats.exists()) {
				System.out.println("== statistics server received: "
						+ new String(java.nio.file.Files.readAllBytes(stats.toPath()), "UTF-8").trim());
			}
		} finally {
			// A zero delay closes port 80 at once, so the next run can bind it again.
			server.stop(0);
		}
	}
}
