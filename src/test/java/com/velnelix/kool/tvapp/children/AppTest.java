/*
 * Robolectric tests of the portal activity WebViewActivity as the launcher starts it. They cover
 * which page loads for each "pageurl" setting, the no-network screen, remote keys forwarded to the
 * page as grabEvent calls, links routed to the player or the page, and the myJS bridge's stored
 * values, video, sound and exit calls. Loading happens in tasks posted to the main looper, so the
 * waits poll that looper in 50 ms steps rather than asserting at once. The static helpers launch,
 * webView, awaitUrl and bridge are also used by PlayerTest.
 */
package com.velnelix.kool.tvapp.children;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-7 and 12: the portal as the launcher starts it, and its bridge myJS. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private Application app;

	@Before
	public void setUp() {
		// The test application, whose shadow records the activities and services started from it.
		app = RuntimeEnvironment.getApplication();
	}

	/** Starts WebViewActivity as the launcher does, with the given pageurl setting (null: none). */
	static WebViewActivity launch(String pageurl) {
		if (pageurl != null) {
			RuntimeEnvironment.getApplication().getSharedPreferences("dmx_ccbn", 0).edit()
					.putString("pageurl", pageurl).commit();
		}
		// A MAIN and LAUNCHER intent matches a launcher start; setup runs create, start and
		// resume.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	static WebView webView(Activity a) {
		// The WebView is added in code as the first child of the webView1 layout rather than
		// declared with an id.
		return (WebView) ((LinearLayout) a.findViewById(R.id.webView1)).getChildAt(0);
	}

	/** Runs the main looper until the WebView has loaded url, for at most ten seconds. */
	static void awaitUrl(WebView wv, String url) throws InterruptedException {
		// 200 rounds of 50 ms give ten seconds, and each round idles the main looper so posted
		// loads run. On timeout the final assertEquals fails with the last URL seen.
		for (int i = 0; i < 200 && !url.equals(shadowOf(wv).getLastLoadedUrl()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
	}

	/**
	 * Same polling as awaitUrl. It returns null when nothing starts within ten seconds, and
	 * callers then fail on that null.
	 */
	static Intent awaitStartedActivity(Application app) throws InterruptedException {
		Intent started = null;
		for (int i = 0; i < 200 && started == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(app).getNextStartedActivity();
		}
		return started;
	}

	static WebViewActivity.MyJavaScript bridge(WebViewActivity a) {
		// The page reaches the bridge under the name myJS, so the test fetches the same object the
		// page would call.
		return (WebViewActivity.MyJavaScript) shadowOf(webView(a)).getJavascriptInterface("myJS");
	}

	private void noNetwork() {
		// A null active network makes NetUtils.hasNetwork return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void startLoadsThePageOfTheSettingWithTheLoadingDialog() throws Exception {
		WebViewActivity a = launch("http://portal.example:8070/shaoer/index.html");
		awaitUrl(webView(a), "http://portal.example:8070/shaoer/index.html");
		// The latest dialog is the loading dialog raised while the page loads.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the page reaching 100% hides the loading dialog
		shadowOf(webView(a)).getWebChromeClient().onProgressChanged(webView(a), 100);
		// The hide is posted, so the looper must run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void startWithAnEmptySettingLoadsTheBundledPage() throws Exception {
		WebViewActivity a = launch("");
		awaitUrl(webView(a), "file:///android_asset/test.html");
		// The bundled page defines grabEvent, which the key test relies on.
		assertTrue(a.getDocument("test.html").contains("grabEvent"));
	}

	@Test
	public void startWithoutNetworkOpensTheNoNetworkScreen() throws Exception {
		// Must come before launch, because the check is made while the activity starts.
		noNetwork();
		launch(null);
		Intent started = awaitStartedActivity(app);
		assertEquals(NoneNetworkActivity.class.getName(), started.getComponent().getClassName());
		Activity none = Robolectric.buildActivity(NoneNetworkActivity.class, started).setup().get();
		// The none_network layout's first view holds the message.
		TextView message = (TextView) ((ViewGroup) none.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.none_network), message.getText().toString());
	}

	@Test
	public void remoteKeysReachThePage() throws Exception {
		WebViewActivity a = launch("");
		awaitUrl(webView(a), "file:///android_asset/test.html");
		// Each pair is an Android key code and the code the page receives: BACK 187, MENU 189,
		// ENTER and DPAD_CENTER both 13, and the arrows 37 to 40 for left, up, right and down. A
		// handled key makes dispatchKeyEvent return true.
		int[][] keys = { { KeyEvent.KEYCODE_BACK, 187 }, { KeyEvent.KEYCODE_MENU, 189 },
				{ KeyEvent.KEYCODE_ENTER, 13 }, { KeyEvent.KEYCODE_DPAD_CENTER, 13 }, { KeyEvent.KEYCODE_DPAD_UP, 38 },
				{ KeyEvent.KEYCODE_DPAD_DOWN, 40 }, { KeyEvent.KEYCODE_DPAD_LEFT, 37 }, { KeyEvent.KEYCODE_DPAD_RIGHT, 39 } };
		for (int[] key : keys) {
			assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key[0])));
			assertEquals("javascript:grabEvent(" + key[1] + ")", shadowOf(webView(a)).getLastLoadedUrl());
		}
		// key releases and other keys are not sent
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		// The page still shows grabEvent(39) from the last pair, DPAD_RIGHT, so neither the
		// release nor KEYCODE_A loaded anything.
		assertEquals("javascript:grabEvent(39)", shadowOf(webView(a)).getLastLoadedUrl());
	}

	@Test
	public void videoLinksOpenThePlayerAndThePortalsLinksLoadInThePage() throws Exception {
		WebViewActivity a = launch("http://portal.example/index.html");
		WebView wv = webView(a);
		// URLs ending in .3gp, .mp4 and .m3u8 are taken over (true) and open the full-screen
		// player with the URL in the url extra instead of loading in the WebView.
		for (String url : new String[] { "http://v.example/a.3gp", "http://v.example/a.mp4", "http://v.example/a.m3u8" }) {
			assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
			Intent started = shadowOf(app).getNextStartedActivity();
			assertEquals(VideoViewFullScreenActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(url, started.getStringExtra("url"));
		}
		// Opening the player leaves the launch page loading as before.
		awaitUrl(wv, "http://portal.example/index.html");
		// A link on the portal's own host loads in the WebView.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://portal.example/list.html");
		awaitUrl(wv, "http://portal.example/list.html");
		// another site's page is not opened in the app, where it could use myJS
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://elsewhere.example/"));
		// There is no event to wait for when nothing should load, so the test waits a fixed 300
		// ms, runs the looper and checks that the page is unchanged.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://portal.example/list.html", shadowOf(wv).getLastLoadedUrl());

		// With the network gone, even a portal link opens NoneNetworkActivity.
		noNetwork();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://portal.example/other.html");
		assertEquals(NoneNetworkActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bridgeKeepsValues() throws Exception {
		WebViewActivity a = launch("");
		awaitUrl(webView(a), "file:///android_asset/test.html");
		WebViewActivity.MyJavaScript js = bridge(a);

		// setWebStr writes to the dmx_ccbn preferences and getWebStr reads back. An empty value
		// leaves the old one, a missing key gives "Oops NoValue", and an empty key gives
		// "NoZuoNoDead NoKey".
		js.setWebStr("user", "tom");
		assertEquals("tom", app.getSharedPreferences("dmx_ccbn", 0).getString("user", null));
		assertEquals("tom", js.getWebStr("user"));
		js.setWebStr("user", "");
		assertEquals("tom", js.getWebStr("user"));
		assertEquals("Oops NoValue", js.getWebStr("nothing"));
		assertEquals("NoZuoNoDead NoKey", js.getWebStr(""));

		// readFromClient gives "" for a key never written. A write under the empty key must leave
		// "page" at "3".
		assertEquals("", js.readFromClient("page"));
		js.writeToClient("page", "3");
		js.writeToClient("", "4");
		assertEquals("3", js.readFromClient("page"));
		assertEquals("", js.readFromClient("other"));

		// The first call reports a first visit as "1", and every later one gives "0".
		assertEquals("1", js.getIsFirstIn());
		assertEquals("0", js.getIsFirstIn());
		// getCityName answers "获取城市失败" until locCity is stored, then returns that stored value.
		assertEquals("获取城市失败", js.getCityName());
		js.setWebStr("locCity", "杭州");
		assertEquals("杭州", js.getCityName());
		assertEquals("KOOL_TV", js.getClientId());
		String id = js.getDeviceUniqueId();
		// A UUID string is 36 characters, and the id repeats because it is derived from fixed
		// device values.
		assertEquals(36, id.length());
		assertEquals(id, js.getDeviceUniqueId());

		js.show();
		// show() with no argument pushes a contactlist call with a JSON list into the page, and
		// show(text) raises a toast.
		assertTrue(shadowOf(webView(a)).getLastLoadedUrl().startsWith("javascript:contactlist('[{\"id\":12"));
		js.show("你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bridgePlaysVideos() throws Exception {
		WebViewActivity a = launch("");
		WebViewActivity.MyJavaScript js = bridge(a);

		// The time is passed on as a string of milliseconds in the time extra, next to name.
		js.playVideo("Film", "http://v.example/film.mp4", "1500");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(VideoViewFullScreenActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Film", started.getStringExtra("name"));
		assertEquals("1500", started.getStringExtra("time"));

		// The full-screen player is started for a result, which the activity handles when it
		// returns.
		js.playFullScreenVideo("http://v.example/full.mp4", 0);
		assertEquals("http://v.example/full.mp4", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("url"));
		// coming back with no video in the page
		shadowOf(a).receiveResult(shadowOf(a).peekNextStartedActivity(), Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();

		// The arguments are width, height, two position values and URL. The fourth argument lands
		// in lp.y: 60.
		js.playInnerVideo(320, 180, 40, 60, "http://v.example/inner.mp4");
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.VideoView inner = (android.widget.VideoView) a.findViewById(R.id.innerVideo);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) a.findViewById(R.id.innerVideoLayout).getLayoutParams();
		assertEquals(320, lp.width);
		assertEquals(60, lp.y);
		assertEquals(View.VISIBLE, inner.getVisibility());
		assertTrue(inner.isPlaying());
		assertEquals("http://v.example/inner.mp4", shadowOf(inner).getVideoURIString());

		// the page calls myJS on the WebView's own thread
		java.util.concurrent.FutureTask<Void> hide = new java.util.concurrent.FutureTask<Void>(() -> js.opeInnerVideo(1), null);
		// Called from another thread and awaited with get, so the bridge must post its UI work to
		// the main thread. The idle that follows applies it and makes the view GONE.
		new Thread(hide).start();
		hide.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, inner.getVisibility());
		// destroyInnerVideo stops the inner player.
		js.destroyInnerVideo();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(inner.isPlaying());

		// coming back from the full-screen player plays it again
		shadowOf(a).receiveResult(shadowOf(a).peekNextStartedActivity(), Activity.RESULT_OK, new Intent());
		shadowOf(Looper.getMainLooper()).idle();
		// A result from the full-screen player restarts the inner video and makes it visible, even
		// after destroyInnerVideo.
		assertTrue(inner.isPlaying());
		assertEquals(View.VISIBLE, inner.getVisibility());
	}

	@Test
	public void bridgeSendsSoundRequestsToTheMusicService() throws Exception {
		WebViewActivity.MyJavaScript js = bridge(launch(""));
		// Polled for up to ten seconds like the other waits, but without running the looper.
		js.playSound("http://v.example/song.mp3");
		Intent service = null;
		for (int i = 0; i < 200 && service == null; i++) {
			Thread.sleep(50);
			service = shadowOf(app).getNextStartedService();
		}
		assertEquals("com.velnelix.kool.media.MUSIC_SERVICE", service.getAction());
		assertEquals("http://v.example/song.mp3", service.getStringExtra("url"));
		// MSG 1 asks the service to play and MSG 3 to stop, in the MUSIC_SERVICE action's intent.
		assertEquals(1, service.getIntExtra("MSG", 0));
		js.stopSound();
		assertEquals(3, shadowOf(app).getNextStartedService().getIntExtra("MSG", 0));
	}

	@Test
	public void appExitAsksForASecondPressThenClosesEveryActivity() {
		WebViewActivity a = launch("");
		Activity none = Robolectric.buildActivity(NoneNetworkActivity.class).setup().get();
		WebViewActivity.MyJavaScript js = bridge(a);
		// The first call only toasts; the immediate second call finishes every activity held by
		// ActivityHolder, including NoneNetworkActivity, which registers in onCreate, and stops
		// the music service.
		js.appExit();
		assertEquals("再按一次退出[乐享家]", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		js.appExit();
		assertTrue(a.isFinishing());
		assertTrue(none.isFinishing());
		assertEquals("com.velnelix.kool.media.MUSIC_SERVICE", shadowOf(app).getNextStoppedService().getAction());
	}
}
