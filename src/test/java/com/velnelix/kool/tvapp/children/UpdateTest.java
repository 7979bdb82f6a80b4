/*
 * Each test writes update info with a chosen verCode and upFlag into a temporary folder, serves
 * that folder with VendorServer on port 80, launches the app, and then checks the update dialog,
 * the download, the installer intent or the statistics row. serve must run before launch, because
 * the app's update check happens at start. tearDown removes the security manager one test installs
 * and stops whatever server the test left running.
 */
package com.velnelix.kool.tvapp.children;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.velnelix.kool.tvapp.children.utils.UInfoUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import vendor.VendorServer;

/** Jobs 8 and 9: the update check and the usage statistics, against the vendor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private HttpServer server;
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// The security manager is cleared before the server stops, so an exit-refusing manager
		// cannot outlive its test.
		System.setSecurityManager(null);
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * VendorServer serves any file by its path under the folder, so this JSON is answered at
	 * /frelative/androidtv/children/tvapp_updateinfo_KOOL_TV.json. In these tests verCode 2 leads
	 * to the dialog and 1 does not. upFlag "1" makes Later close the app.
	 */
	private void serve(long verCode, String upFlag) throws Exception {
		File info = new File(folder.getRoot(), "frelative/androidtv/children/tvapp_updateinfo_KOOL_TV.json");
		info.getParentFile().mkdirs();
		Files.write(info.toPath(), ("{\"id\":\"1\",\"data\":{\"verName\":\"2.0\",\"verCode\":" + verCode
				+ ",\"upUrl\":\"http://www.vendor.example/apk/new.apk\",\"upFlag\":\"" + upFlag + "\"}}")
				.getBytes(StandardCharsets.UTF_8));
		server = VendorServer.start(80, folder.getRoot());
	}

	/** Starts the app and waits until its update check has had its answer (-1 for none). */
	private WebViewActivity launch() throws Exception {
		WebViewActivity a = AppTest.launch("");
		// Waits up to 400 × 50 ms = 20 s for m_newVerCode to leave 0. The ten idles then run what
		// the check posted, such as the dialog.
		for (int i = 0; i < 400 && a.m_newVerCode == 0; i++) {
			Thread.sleep(50);
		}
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	/**
	 * ProgressDialog extends AlertDialog, so it is excluded by type. The last matching dialog
	 * shown wins, and the method returns null when none was shown.
	 */
	private static AlertDialog updateDialog() {
		AlertDialog update = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				update = (AlertDialog) dialog;
			}
		}
		return update;
	}

	@Test
	public void newerVersionIsOfferedAndDownloadedToTheInstaller() throws Exception {
		// The (byte) cast wraps, giving the repeating values 0..255 and then -128 onward. A
		// truncated or reordered download therefore fails assertArrayEquals.
		byte[] apk = new byte[5000];
		for (int i = 0; i < apk.length; i++) {
			apk[i] = (byte) i;
		}
		new File(folder.getRoot(), "apk").mkdir();
		Files.write(new File(folder.getRoot(), "apk/new.apk").toPath(), apk);
		serve(2, "0");
		WebViewActivity a = launch();
		AlertDialog dialog = updateDialog();
		assertEquals("发现新版本：2.0 ,是否更新？", shadowOf(dialog).getMessage().toString());

		// update() ends with System.exit(0): the test stops it there
		System.setSecurityManager(new SecurityManager() {
			// An empty checkPermission lets every other permission check pass, so only exit is
			// refused.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent installer = null;
		// The click starts the download off the main thread. When an idle runs the code that calls
		// System.exit(0), it surfaces here as SecurityException "exit 0". Only then is the
		// installer intent read, within 300 rounds of 50 ms.
		for (int i = 0; i < 300 && installer == null; i++) {
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} catch (SecurityException exit) {
				assertEquals("exit 0", exit.getMessage());
				installer = shadowOf(app).getNextStartedActivity();
			}
			Thread.sleep(50);
		}
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		File downloaded = new File(Environment.getExternalStorageDirectory(), "lexiangjia_children.apk");
		assertEquals(downloaded.getPath(), installer.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
		ProgressDialog progress = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			// The progress dialog is found by its title. Once the download completes, both its max
			// and its progress equal the 5000 bytes.
			if ("正在下载".equals(String.valueOf(shadowOf(d).getTitle()))) {
				progress = (ProgressDialog) d;
			}
		}
		assertEquals(apk.length, progress.getMax());
		assertEquals(apk.length, progress.getProgress());
		assertTrue(a.isFinishing());
	}

	@Test
	public void laterClosesTheAppOnlyWhenTheUpdateIsForced() throws Exception {
		serve(2, "0");
		WebViewActivity a = launch();
		updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		// The first server is stopped so port 80 can be bound again. The shown dialogs are reset
		// so that updateDialog finds the second launch's dialog, not the first.
		server.stop(0);
		ShadowDialog.reset();

		serve(2, "1");
		a = launch();
		updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void noDialogWhenTheVersionIsNotNewerOrTheServerIsAway() throws Exception {
		serve(1, "0");
		launch();
		assertNull(updateDialog());
		// Setting the field to null keeps tearDown from stopping the server twice. The second
		// launch finds nothing on port 80 and must still show no dialog.
		server.stop(0);
		server = null;

		launch();
		assertNull(updateDialog());
	}

	@Test
	public void startSendsTheDeviceIdAndLocationToTheStatisticsServer() throws Exception {
		// VendorServer.location answers from the line whose first field equals the caller's
		// address, here 127.0.0.1.
		Files.write(new File(folder.getRoot(), "location.csv").toPath(),
				"127.0.0.1,中国,华东,杭州市,电信\n".getBytes(StandardCharsets.UTF_8));
		serve(1, "0");
		AppTest.launch("");
		File stats = new File(folder.getRoot(), "stats.csv");
		// stats.csv is created only when the server receives the POST; the loop waits up to 300 ×
		// 50 ms = 15 s.
		for (int i = 0; i < 300 && !stats.exists(); i++) {
			Thread.sleep(50);
		}
		String uid = new UInfoUtils(app).getDeviceUniqueId();
		// Rows follow STATS_FIELDS order (uid, country, area, city, ip, isp), so the ip moves from
		// first to fifth place.
		assertEquals(uid + ",中国,华东,杭州市,127.0.0.1,电信\n", new String(Files.readAllBytes(stats.toPath()), StandardCharsets.UTF_8));
	}
}
