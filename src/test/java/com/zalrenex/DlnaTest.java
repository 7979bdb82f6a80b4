/*
 * Drives the DLNA library through ZalreNex and the UPnPMediaController, UPnPMediaRender and
 * UPnPDeviceManager classes on one device. startTv brings up a renderer and a controller and
 * selects the renderer. Tests then issue actions and check what arrives: as app broadcasts, as
 * entries that Recorder and Events append to the shared heard list, or as bodies served over HTTP
 * and FTP. setUp registers the listeners. tearDown removes them, uninitializes a running library,
 * disables the servers and clears both current devices, because this state is reached through
 * static calls and ZalreNex.get() and would otherwise carry into the next test.
 */
package com.zalrenex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.zalrenex.impl.DMRVideoView;
import com.zalrenex.impl.DMServer;
import com.zalrenex.impl.MediaControllerListenerBroadcast;
import com.zalrenex.impl.MediaRenderListenerBroadcast;
import com.zalrenex.impl.UPnPDeviceManager;
import com.zalrenex.impl.UPnPMediaController;
import com.zalrenex.impl.UPnPMediaControllerListenerHandlerWapper;
import com.zalrenex.impl.UPnPMediaControllerListenerImpl;
import com.zalrenex.impl.UPnPMediaRender;
import com.zalrenex.interfaces.UpnpListener;
import com.zalrenex.model.ContentItem;
import com.zalrenex.model.Device;
import com.zalrenex.model.MediaServerDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 13-15: the DLNA library as an app calls it, over the libdlna-jni stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DlnaTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	/** what reached the controller's listener and the event listener, in order */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * One object is registered both as the device listener and, in some tests, as the controller
	 * listener. Its entries therefore interleave with those of Events in heard.
	 */
	private final Recorder recorder = new Recorder();
	private final Events events = new Events();

	/**
	 * Each callback appends a tag followed by its arguments. The ret values are recorded as
	 * passed, so the expected lists show 0 for the completed actions.
	 */
	class Recorder extends UPnPMediaControllerListenerImpl implements UpnpListener {
		@Override public void OnSetAVTransportURI(int ret) { heard.add("uri " + ret); }
		@Override public void OnPlay(int ret) { heard.add("play " + ret); }
		@Override public void OnPause(int ret) { heard.add("pause " + ret); }
		@Override public void OnStop(int ret) { heard.add("stop " + ret); }
		@Override public void OnGetMute(int ret) { heard.add("mute? " + ret); }
		@Override public void OnSetMute(int ret) { heard.add("mute " + ret); }
		@Override public void OnSetVolume(int ret) { heard.add("volume " + ret); }
		@Override public void OnSeek(int ret) { heard.add("seek " + ret); }
		@Override public void onPositionChange(int position, int duration) { heard.add("position " + position + "/" + duration); }
		@Override public void onDurationChange(int duration) { heard.add("duration " + duration); }
		@Override public void onTransportStateChange(String state) { heard.add("state " + state); }
		@Override public void OnVolumeChange(long volume) { heard.add("volume is " + volume); }
		@Override public void OnBrowserResult(boolean sync) { heard.add("browsed " + sync); }
		@Override public void onDeviceAdded(Device device) { heard.add("added " + device.name + " " + device.ip); }
		@Override public void onDeviceRemoved(Device device) { heard.add("removed " + device.name); }
	}

	/**
	 * The "found", "scene" and "event" prefixes keep these entries apart from Recorder's "added"
	 * and its action results.
	 */
	class Events extends OnEventListener {
		@Override public void onDeviceAdded(Device device) { heard.add("found " + device.name); }
		@Override public void onGetRemoteSceneInfo(String uri, String meta) { heard.add("scene " + uri + " " + meta); }
		@Override public void OnStateVariable(String name, String value) { heard.add("event " + name + "=" + value); }
	}

	/** MediaStore's media provider, with one video, one song and one picture. */
	public static class Media extends ContentProvider {
		/**
		 * The provider instance is created from the class by Robolectric.setupContentProvider, so
		 * tests set these static paths before the library queries it.
		 */
		static String video, audio, image;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The URI path picks the row: a path containing "video" yields video, else "audio"
			// yields audio, else image. Each cursor has one row, so each media type counts as one
			// item.
			MatrixCursor cursor = new MatrixCursor(projection);
			String path = uri.getPath();
			cursor.addRow(new Object[] { path.contains("video") ? video : path.contains("audio") ? audio : image });
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The listener is registered before any device starts, so the renderer's arrival is
		// recorded.
		UPnPDeviceManager.addUpnpListener(recorder);
		ZalreNex.get().setEventListener(events);
	}

	@After
	public void tearDown() {
		// The recorder is removed from both managers because several tests also add it as a
		// controller listener.
		UPnPDeviceManager.removeListener(recorder);
		UPnPMediaController.removeListener(recorder);
		// Only a running library is uninitialized. Some tests never start it.
		if (ZalreNex.get().isRunning()) {
			ZalreNex.get().unInitializeDLNA();
		}
		ZalreNex.get().setEventListener(null);
		ZalreNex.get().setEnableDmr(false);
		ZalreNex.get().setEnableDms(false);
		ZalreNex.get().setEnableFtpServer(false);
		UPnPDeviceManager.setCurrentDevice(null);
		UPnPDeviceManager.setCurrentDmsDevice(null);
	}

	/**
	 * Runs everything other threads posted to the main looper, such as broadcasts and
	 * handler-delivered results.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The value of the latest broadcast with this key. */
	private Bundle broadcast(int key) {
		// The last matching intent wins, so a key sent twice yields its latest value. Intents
		// lacking the key read as -1 and never match. A missing key fails the test with the key in
		// the message.
		Bundle value = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getIntExtra(MediaRenderListenerBroadcast.EXTRA_KEY, -1) == key) {
				value = intent.getBundleExtra(MediaRenderListenerBroadcast.EXTRA_VALUE);
			}
		}
		assertNotNull("broadcast " + key, value);
		return value;
	}

	/** Starts a renderer and a controller on this device and makes the renderer current. */
	private Device startTv() {
		// Only this device's renderer is present, so index 0 is the renderer. checkCurrentDevice
		// confirms the selection took.
		assertTrue(ZalreNex.get().initializeDLNATV());
		Device tv = ZalreNex.getDeviceByIndex(0);
		ZalreNex.setCurrentDevice(tv.id);
		assertTrue(ZalreNex.get().checkCurrentDevice());
		return tv;
	}

	@Test
	public void rendererHandsTheControllersRequestsToTheTvApp() {
		ZalreNex.get().setMediaRenderListener(new MediaRenderListenerBroadcast(app));
		startTv();
		// 0 is the result of a sent request. The broadcasts are read only after idle() below.
		assertEquals(0, ZalreNex.get().sendRemotePlay("http://v.example/a.mp4", "<DIDL-Lite/>"));
		ZalreNex.get().play();
		ZalreNex.get().pause();
		ZalreNex.get().seek(5000);
		ZalreNex.get().stop();
		UPnPMediaController.setVolume(30);
		UPnPMediaController.setMute(true);
		assertEquals(0, ZalreNex.get().sendRemoteKey(19));
		idle();
		assertEquals("http://v.example/a.mp4", broadcast(MediaRenderListenerBroadcast.ON_SET_URI).getString("uri"));
		assertEquals("<DIDL-Lite/>", broadcast(MediaRenderListenerBroadcast.ON_SET_URI).getString("type"));
		broadcast(MediaRenderListenerBroadcast.ON_PLAY);
		broadcast(MediaRenderListenerBroadcast.ON_PAUSE);
		broadcast(MediaRenderListenerBroadcast.ON_STOP);
		// The seek position arrives unchanged as 5000. The volume and mute set through
		// UPnPMediaController reach the same renderer.
		assertEquals(5000, broadcast(MediaRenderListenerBroadcast.ON_SEEK).getInt("position"));
		assertEquals(30, broadcast(MediaRenderListenerBroadcast.ON_SET_VOLUME).getInt("volume"));
		assertTrue(broadcast(MediaRenderListenerBroadcast.ON_SET_MUTE).getBoolean("mute"));
		// The key code is sent as the int 19 and arrives as the string "19" under "code".
		assertEquals("19", broadcast(MediaRenderListenerBroadcast.ON_COMMAND).getString("code"));
	}

	@Test
	public void rendererPublishesThePlayersStateToTheController() {
		MediaControllerListenerBroadcast controller = new MediaControllerListenerBroadcast(app);
		UPnPMediaController.addListener(controller);
		try {
			startTv();
			// The state broadcast checked below must read PLAYING after this start.
			new DMRVideoView(app, null).start();
			ZalreNex.get().notifyDurationChange(600);
			ZalreNex.get().notifyPositionChange(65);
			ZalreNex.get().notifyVolumeChange(40);
			ZalreNex.get().getPlaybackPosition();
			assertEquals("PLAYING", broadcast(MediaControllerListenerBroadcast.ON_STATE_CHANGED).getString("playStateString"));
			// Durations and positions are given in seconds and broadcast in milliseconds: 600
			// becomes 600000 and 65 becomes 65000. The volume 40 is unchanged. No idle() runs
			// before these reads.
			assertEquals(600000, broadcast(MediaControllerListenerBroadcast.ON_DURATION_CHANGED).getInt("duration"));
			assertEquals(65000, broadcast(MediaControllerListenerBroadcast.ON_POSITION_CHANGED).getInt("position"));
			assertEquals(40, broadcast(MediaControllerListenerBroadcast.ON_VOLUME_CHANGED).getInt("volume"));
		} finally {
			// The listener is removed in finally, so later tests do not receive controller
			// broadcasts.
			UPnPMediaController.removeListener(controller);
		}
	}

	@Test
	public void controllerFindsDevicesSendsActionsAndReadsTheirResults() {
		// Results passed through this wrapper reach the recorder only when idle() runs the main
		// looper, which is why they come last in the expected list.
		UPnPMediaController.addListener(new UPnPMediaControllerListenerHandlerWapper(recorder));
		Device tv = startTv();
		assertEquals(1, ZalreNex.getDeviceCount());
		assertEquals(tv, ZalreNex.getDevice(tv.id));
		UPnPMediaController.setUri("http://v.example/b.mp4", "meta");
		UPnPMediaController.start();
		UPnPMediaController.pause();
		UPnPMediaController.stop();
		UPnPMediaController.seek(1000);
		UPnPMediaController.setVolume(20);
		UPnPMediaController.setMute(true);
		ZalreNex.get().getUpnp().GetMute();
		ZalreNex.get().notifyVolumeChange(20);
		UPnPMediaController.getVolume();
		ZalreNex.get().getRemoteSceneInfo();
		UPnPMediaRender.notifyPlayStateChange(UPnPMediaRender.DMR_PS_Playing);
		ZalreNex.get().notifyPositionChange(5);
		// The update-thread entries close the expected list: two "state PLAYING" and "position
		// 5000/0". Position 5 s becomes 5000 ms, and the duration is 0 because none was set.
		UPnPMediaController.startUpdateThread();
		idle();
		UPnPMediaController.pauseUpdateThread();
		idle();
		// the device and the events arrive at once, the action results through the handler
		String[] expected = { "added " + tv.name + " 127.0.0.1", "found " + tv.name, "event Mute=1", "event Volume=20",
				"scene http://v.example/b.mp4 meta", "event TransportState=PLAYING", "event RelativeTimePosition=00:00:05",
				"event AbsoluteTimePosition=00:00:05", "uri 0", "play 0", "pause 0", "stop 0", "seek 0", "volume 0",
				"mute 0", "mute? 1", "volume is 20", "volume is 20", "state PLAYING", "state PLAYING", "position 5000/0" };
		// "mute? 1" follows setMute(true). "volume is 20" appears twice, once from
		// notifyVolumeChange and once from getVolume. The queued action results keep their call
		// order.
		assertEquals(Arrays.asList(expected), heard);
	}

	@Test
	public void checkConnectionReportsALostDeviceAndRefreshes() throws Exception {
		// checkConnection takes an activity. The first check, with the device present, must show
		// no toast.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Device tv = startTv();
		UPnPMediaController.checkConnection(activity);
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());

		// Stopping the stack drops every device and clears the current one. Reselecting the lost
		// id makes the next check report it and refresh.
		ZalreNex.get().getUpnp().stop();
		assertNull(ZalreNex.getCurrentDevice());
		assertEquals(0, ZalreNex.getDeviceCount());
		ZalreNex.setCurrentDevice(tv.id);
		UPnPMediaController.checkConnection(activity);
		// Waits up to 200 × 50 ms = 10 s for the refresh to find the renderer again under its old
		// id.
		for (int i = 0; i < 200 && ZalreNex.getDeviceCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("设备丢失，请检查设备", ShadowToast.getTextOfLatestToast());
		assertEquals(tv.id, ZalreNex.getDeviceByIndex(0).id);
		Thread.sleep(1100); // Refresh allows the next refresh after a second
	}

	@Test
	public void mediaServerServesThisDevicesFilesOverHttpAndFtp() throws Exception {
		// Registered under the authority "media", so DMServer.initDatabase reads these three rows.
		Robolectric.setupContentProvider(Media.class, "media");
		File storage = Environment.getExternalStorageDirectory();
		Media.video = file(storage, "movie one.mp4", "video").getPath();
		Media.audio = file(storage, "song.mp3", "audio").getPath();
		Media.image = file(storage, "photo.jpg", "image").getPath();
		// This file lies outside external storage; the assertions below require that neither
		// server serves it.
		String elsewhere = file(folder.getRoot(), "private.txt", "private").getPath();
		DMServer.initDatabase(app);
		ZalreNex.get().setEnableDms(true);
		ZalreNex.get().setEnableFtpServer(true);
		UPnPMediaController.startDMC(app);
		UPnPMediaController.addListener(recorder);
		// With media server and FTP enabled, startDMC gives one media server at index 0, which
		// becomes the current server for browsing.
		MediaServerDevice server = UPnPDeviceManager.mediaServerDevices.get(0);
		UPnPDeviceManager.setCurrentDmsDevice(server.id);

		// Browsing "0" lists all three files. Each title is the file name and each URL is on port
		// 8080, with the space percent-encoded.
		UPnPMediaController.browserSync("0");
		assertEquals(3, UPnPMediaController.getMostRecentBrowserCount());
		ContentItem item = new ContentItem();
		UPnPMediaController.getMostRecentBrowserItem(0, item);
		assertEquals("movie one.mp4", item.title);
		String videoUrl = item.url;
		assertEquals("http://127.0.0.1:8080/movie%20one.mp4", videoUrl);
		// Browsing "audio" lists only the song. The synchronous and asynchronous browses report
		// OnBrowserResult true and false, and heard must hold both.
		UPnPMediaController.browser("audio", 0);
		assertEquals(1, UPnPMediaController.getMostRecentBrowserCount());
		UPnPMediaController.getMostRecentBrowserItem(0, item);
		assertEquals("song.mp3", item.title);
		assertTrue(heard.containsAll(Arrays.asList("browsed true", "browsed false")));

		// Refresh returns false until a second has passed since the last one, so the loop retries
		// up to 30 × 100 ms.
		for (int i = 0; i < 30 && !UPnPMediaController.Refresh(); i++) {
			Thread.sleep(100);
		}
		assertEquals("video", read(videoUrl));
		// The FTP server on port 2121 accepts an anonymous login and serves the same storage as
		// HTTP.
		assertEquals("audio", read("ftp://anonymous:x@127.0.0.1:2121/song.mp3"));
		// only the external storage, where the media are, is served
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:8080" + elsewhere).openConnection()).getResponseCode());
		try (InputStream in = new URL("ftp://anonymous:x@127.0.0.1:2121" + elsewhere).openStream()) {
			fail("served " + elsewhere);
		} catch (java.io.IOException expected) {
		}
		// Waits out Refresh's one-second gap so the next test can refresh at once.
		Thread.sleep(1100);
	}

	@Test
	public void deviceListKeepsOneDevicePerNameAndForgetsRemovedOnes() {
		// Names are compared ignoring case. "tv" therefore replaces "TV", and the third add keeps
		// the one entry with id uuid:2. The expected list still shows an "added" and a "found" for
		// each of the three calls, and the removal reports the name "tv".
		UPnPMediaController.onRenderDeviceAdd("TV", "uuid:1", "127.0.0.1");
		UPnPMediaController.onRenderDeviceAdd("tv", "uuid:2", "127.0.0.1");
		UPnPMediaController.onRenderDeviceAdd("TV", "uuid:2", "127.0.0.1");
		assertEquals(1, ZalreNex.getDeviceCount());
		assertEquals("uuid:2", ZalreNex.getDeviceByIndex(0).id);
		// An index past the end yields null rather than throwing.
		assertNull(ZalreNex.getDeviceByIndex(1));
		ZalreNex.setCurrentDevice("uuid:2");
		UPnPMediaController.onRenderDeviceRemove("uuid:2");
		assertEquals(0, ZalreNex.getDeviceCount());
		assertNull(ZalreNex.getCurrentDevice());

		UPnPMediaController.onMSDeviceAdd("NAS", "uuid:ms");
		UPnPMediaController.onMSDeviceAdd("NAS", "uuid:ms");
		assertEquals(1, UPnPDeviceManager.mediaServerDevices.size());
		UPnPDeviceManager.setCurrentDmsDevice("uuid:ms");
		// Ids are matched ignoring case, so "UUID:MS" removes "uuid:ms" and clears the current
		// media server. Media servers are added without an address, hence "added NAS null".
		UPnPMediaController.onMSDeviceRemove("UUID:MS");
		assertNull(UPnPDeviceManager.getCurrentDmsDevice());
		assertNull(UPnPDeviceManager.getMediaServer("uuid:ms"));
		assertEquals(Arrays.asList("added TV 127.0.0.1", "found TV", "added tv 127.0.0.1", "found tv",
				"added TV 127.0.0.1", "found TV", "removed tv", "added NAS null", "found NAS", "added NAS null", "found NAS",
				"removed NAS"), heard);
	}

	@Test
	public void stateVariablesArePublishedInUPnPFormsAndRoutedByName() {
		UPnPMediaController.addListener(recorder);
		startTv();
		// 3725 s is 1 h 2 min 5 s, giving "01:02:05". 90000 s is 25 h, giving "25:00:00", and
		// 90000000 ms in the duration callbacks.
		UPnPMediaRender.notifyPositionChange(3725);
		UPnPMediaRender.notifyDurationChange(90000);
		// 99 matches no known state and is published as NO_MEDIA_PRESENT, as the expected list
		// shows.
		int[] states = { UPnPMediaRender.DMR_PS_NoMedia, UPnPMediaRender.DMR_PS_Stopped, UPnPMediaRender.DMR_PS_Paused,
				UPnPMediaRender.DMR_PS_Transitioning, 99 };
		for (int state : states) {
			UPnPMediaRender.notifyPlayStateChange(state);
		}
		// A null Volume value adds nothing to heard.
		UPnPMediaController.OnStateVariablesChanged("Volume", null);
		// subList(2, ...) skips the renderer's "added" and "found" entries from startTv.
		assertEquals(Arrays.asList("event RelativeTimePosition=01:02:05", "event AbsoluteTimePosition=01:02:05",
				"duration 90000000", "event CurrentTrackDuration=25:00:00", "duration 90000000",
				"event CurrentMediaDuration=25:00:00", "state NO_MEDIA_PRESENT", "event TransportState=NO_MEDIA_PRESENT",
				"state STOPPED", "event TransportState=STOPPED", "state PAUSED_PLAYBACK", "event TransportState=PAUSED_PLAYBACK",
				"state TRANSITIONING", "event TransportState=TRANSITIONING", "state NO_MEDIA_PRESENT",
				"event TransportState=NO_MEDIA_PRESENT"), heard.subList(2, heard.size()));
		heard.clear();
		// Both values are reported in milliseconds: 3725 s and 90000 s.
		ZalreNex.get().getPlaybackPosition();
		assertEquals(Arrays.asList("position 3725000/90000000"), heard);
	}

	@Test
	public void mediaStoreCursorsAreChosenByType() throws Exception {
		Robolectric.setupContentProvider(Media.class, "media");
		Media.video = "/v.mp4";
		Media.audio = "/a.mp3";
		Media.image = "/i.jpg";
		DMServer.initDatabase(app);
		// getCount takes a MIME type: "video/mp4" counts the one video, while "text/plain" and
		// null count none. getIndex accepts "AUDIO" in upper case, and index 1 is past the single
		// row. getNext after getFirst is null because there is only one image. After
		// uninitDatabase, every count is 0.
		assertEquals(1, DMServer.getCount("video/mp4"));
		assertEquals(0, DMServer.getCount("text/plain"));
		assertEquals(0, DMServer.getCount(null));
		assertEquals("/a.mp3", DMServer.getIndex("AUDIO", 0));
		assertNull(DMServer.getIndex("audio", 1));
		assertEquals("/i.jpg", DMServer.getFirst("image/jpeg"));
		assertNull(DMServer.getNext("image/jpeg"));
		DMServer.uninitDatabase();
		assertEquals(0, DMServer.getCount("video"));
	}

	private static File file(File dir, String name, String content) throws Exception {
		// mkdirs lets callers pass a storage folder that does not exist yet.
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes("UTF-8"));
		return f;
	}

	/** The body at url, waiting up to ten seconds for its server to come up. */
	private static String read(String url) throws Exception {
		// Up to 101 attempts, 100 ms apart (about ten seconds). The IOException from attempt 100
		// is rethrown.
		for (int i = 0;; i++) {
			try (InputStream in = new URL(url).openStream()) {
				return new String(in.readAllBytes(), "UTF-8");
			} catch (java.io.IOException e) {
				if (i == 100) throw e;
				Thread.sleep(100);
			}
		}
	}
}
