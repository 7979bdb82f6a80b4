/*
 * Robolectric tests of the two players the portal opens: VideoViewFullScreenActivity, driven by
 * url, name and time extras, and VideoViewWindowScreenActivity, driven by url. Each test first
 * launches the portal with AppTest's helpers so that what a player sends back can be checked on
 * the portal's WebView. They cover the start position, the touch-shown title and controller
 * windows and their timeout, remote keys, looping and closing on error, the position report on
 * pause, fitting the video once its size is known, and the window player's back button.
 */
package com.velnelix.kool.tvapp.children;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** Jobs 10 and 11: the players that the portal opens. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private WebView portal;

	@Before
	public void startPortal() throws Exception {
		// 1280x720 at mdpi makes one dp one pixel, so the fitted sizes can be asserted exactly.
		RuntimeEnvironment.setQualifiers("w1280dp-h720dp-mdpi");
		portal = AppTest.webView(AppTest.launch(""));
		AppTest.awaitUrl(portal, "file:///android_asset/test.html");
	}

	/**
	 * fullScreen runs the whole lifecycle, while created only builds the activity so a test can
	 * step through the lifecycle itself.
	 */
	private ActivityController<VideoViewFullScreenActivity> fullScreen(String time) {
		return created(time).setup();
	}

	private ActivityController<VideoViewFullScreenActivity> created(String time) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewFullScreenActivity.class)
				.putExtra("url", "http://v.example/film.mp4").putExtra("name", "Film").putExtra("time", time);
		return Robolectric.buildActivity(VideoViewFullScreenActivity.class, intent);
	}

	private static VideoView videoView(Activity a) {
		return (VideoView) a.findViewById(R.id.videoView1);
	}

	private static boolean key(Activity a, int keyCode) {
		return videoView(a).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/**
	 * The title and controller float in their own windows, so they are found among the window
	 * manager's views rather than the activity's layout.
	 */
	private static List<View> windows(Activity a) {
		return ((ShadowWindowManagerImpl) shadowOf(a.getWindowManager())).getViews();
	}

	@Test
	public void fullScreenPlayerPlaysFromTheTimeWithTheNameAndTheController() {
		VideoViewFullScreenActivity a = fullScreen("5000").get();
		VideoView v = videoView(a);
		assertTrue(v.isPlaying());
		assertEquals("http://v.example/film.mp4", shadowOf(v).getVideoURIString());
		// The time extra "5000" is the start position in milliseconds.
		assertEquals(5000, v.getCurrentPosition());

		int windowsBefore = windows(a).size();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// One touch adds two windows: the title widget and the controller.
		assertEquals(windowsBefore + 2, windows(a).size());
		TextView name = null;
		Button pause = null;
		for (View w : windows(a)) {
			if (name == null) name = (TextView) w.findViewById(R.id.moviename);
			if (pause == null) pause = (Button) w.findViewById(R.id.pause);
		}
		assertEquals("Film", name.getText().toString());
		// "暂停" is the pause label shown while playing. The time reads 00:00:05/00:00:00 because
		// the shadow player reports a duration of 0.
		assertEquals("暂停", pause.getText().toString());
		assertEquals("00:00:05/00:00:00", ((TextView) pause.getRootView().findViewById(R.id.time)).getText().toString());
		// the controller and the name hide together after three seconds
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		// After four seconds the FADE_OUT hide has removed the controller window and hidden the
		// title with it.
		assertEquals(windowsBefore, windows(a).size());
	}

	@Test
	public void fullScreenPlayerKeys() {
		VideoViewFullScreenActivity a = fullScreen("10000").get();
		VideoView v = videoView(a);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		// Each right or left step moves 2500 ms: 10000 becomes 12500, and two lefts bring it to
		// 7500.
		assertEquals(12500, v.getCurrentPosition());
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(7500, v.getCurrentPosition());

		// DPAD_CENTER and ENTER both toggle between pause and play.
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertFalse(v.isPlaying());
		key(a, KeyEvent.KEYCODE_ENTER);
		assertTrue(v.isPlaying());

		// BACK is consumed, finishes the player and sets the result extra "FullVideoCancel".
		assertTrue(key(a, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals("FullVideoCancel", shadowOf(a).getResultIntent().getStringExtra("result"));
	}

	@Test
	public void fullScreenPlayerLoopsAndClosesOnError() {
		ActivityController<VideoViewFullScreenActivity> c = created("0").create();
		// its first look at the player finds it not yet playing, as while a device prepares it
		shadowOf(Looper.getMainLooper()).idle();
		c.start().resume();
		VideoViewFullScreenActivity a = c.get();
		VideoView v = videoView(a);
		v.stopPlayback();
		// Completion reopens the same URL and plays it, so the film loops.
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		assertTrue(v.isPlaying());
		assertEquals("http://v.example/film.mp4", shadowOf(v).getVideoURIString());

		// An error shows a toast and finishes the player.
		shadowOf(v).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("视频不能播放", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
		// Message 1 is the activity's pending playback check, and destroying the activity must
		// remove it.
		assertFalse("still waiting for playback", a.handler.hasMessages(1));
	}

	@Test
	public void leavingTheFullScreenPlayerReportsThePosition() {
		ActivityController<VideoViewFullScreenActivity> c = fullScreen("42000");
		c.pause();
		// Pausing reports the position as recordPlayTime with the milliseconds as a string on the
		// portal's WebView, and pauses the video.
		assertEquals("javascript:recordPlayTime('42000')", shadowOf(portal).getLastLoadedUrl());
		assertFalse(videoView(c.get()).isPlaying());
		// covered, not stopped: it plays on from there
		c.resume();
		// Resuming plays on from the same 42000 ms.
		assertTrue(videoView(c.get()).isPlaying());
		assertEquals(42000, videoView(c.get()).getCurrentPosition());
	}

	@Test
	public void fullScreenViewFitsTheVideoOnceItsSizeIsKnown() {
		VideoViewFullScreenActivity a = fullScreen("0").get();
		VideoView v = videoView(a);
		// A 640x360 video is 16:9. In 1280x695 the height limits it: 695 × 640 / 360 = 1235.6,
		// kept as 1235, while a full-width fit would need 1280 × 360 / 640 = 720 rows.
		shadowOf(v).getOnPreparedListener().onPrepared(new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return 640;
			}

			@Override
			public int getVideoHeight() {
				return 360;
			}
		});
		// 1280x720 less the status bar is 1280x695: a 16:9 video fills its height
		assertEquals(1235, v.getLayoutParams().width);
		assertEquals(695, v.getLayoutParams().height);
	}

	@Test
	public void windowPlayerPlaysAndItsButtonReturnsToThePortal() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoViewWindowScreenActivity.class)
				.putExtra("url", "http://v.example/window.mp4");
		ActivityController<VideoViewWindowScreenActivity> c = Robolectric.buildActivity(VideoViewWindowScreenActivity.class, intent).setup();
		VideoViewWindowScreenActivity a = c.get();
		VideoView v = (VideoView) a.findViewById(R.id.videoview);
		assertTrue(v.isPlaying());
		assertEquals("http://v.example/window.mp4", shadowOf(v).getVideoURIString());
		// A pause and resume keeps the window player playing.
		c.pause().resume();
		assertTrue(v.isPlaying());

		Button back = (Button) a.findViewById(R.id.gotopage);
		assertEquals("返回首页", back.getText().toString());
		// The button finishes the player and sends the portal to the bundled 404.html page.
		back.performClick();
		assertTrue(a.isFinishing());
		AppTest.awaitUrl(portal, "file:///android_asset/404.html");
	}
}
