/*
 * Plays a video URL from the intent's url extra in a windowed layout that uses the platform
 * MediaController. Completion finishes the activity. onPause saves the position and stops
 * playback, and onResume reloads the URI and seeks back. The gotopage button finishes the activity
 * and asks WebViewActivity to load a bundled 404 asset page.
 */
package com.velnelix.kool.tvapp.children;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.MediaController;
import android.widget.PopupWindow;

import com.umeng.analytics.MobclickAgent;

// 用于实现窗口时的播放
public class VideoViewWindowScreenActivity extends Activity implements
		View.OnClickListener {
	public static final String TAG = "VideoViewWindowScreenActivity";
	private VideoView mVideoView; // 播放窗口对象
	private Uri mUri;
	private MediaController mMediaController;
	/**
	 * Starts at -1, meaning no saved position, so the first onResume plays from the start.
	 */
	private int mPositionWhenPaused = -1;
	Intent intent;
	PopupWindow pw;
	LayoutInflater flater;

	private Gallery gallery;
	private View galleryview;

	private int screenWidth = 0;
	private int screenHeight = 0;
	private int popupHeight = 0;
	private final int POPUPHIDE = 0;
	private boolean isPopupShow = false;
	int[] imgs;
	private Button button;
	private static final int TIME = 2000;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_view_window_screen);
		mVideoView = (VideoView) findViewById(R.id.videoview);
		intent = getIntent();

		// The intent must carry extras with a url string.
		String url = (String) intent.getExtras().get("url");
		Log.i("videoURL", url);
		mUri = Uri.parse(url);

		mMediaController = new MediaController(this);
		// The MediaController supplies the standard play, pause and seek bar over the view.
		mVideoView.setMediaController(mMediaController);
		getDisplayScreenSize();
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion closes the activity instead of restarting playback.
				VideoViewWindowScreenActivity.this.finish();
			}
		});

		button = (Button) findViewById(R.id.gotopage);
		button.setOnClickListener(this);

	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	public void onPause() {
		// Captured before stopPlayback so that onResume can seek back to it.
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
		Log.d(TAG, "OnStop: mPositionWhenPaused = " + mPositionWhenPaused);
		Log.d(TAG, "OnStop: getDuration = " + mVideoView.getDuration());
		super.onPause();
		MobclickAgent.onPause(this);
	}

	public void onResume() {
		// onPause stops playback, so every onResume reloads the URI, then seeks back to the saved
		// position.
		mVideoView.setVideoURI(mUri);
		mVideoView.start();
		// Resetting to -1 after the seek means a later resume seeks only if onPause has stored a
		// new position.
		if (mPositionWhenPaused >= 0) {
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onDestroy() {
		finish();
		super.onDestroy();
	}

	// 获得屏幕尺寸
	public void getDisplayScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		this.screenWidth = width;
		this.screenHeight = height;
		// 设置窗口高度
		this.popupHeight = this.screenHeight / 4;
	}

	@Override
	public void onClick(View v) {
		
		if(v==button){
		 	finish();
		 	// finish() only schedules the close, so this static call still runs right after it in
		 	// the same method.
		 	WebViewActivity.loadMyUrl("file:///android_asset/404.html");
		}
	}

}
