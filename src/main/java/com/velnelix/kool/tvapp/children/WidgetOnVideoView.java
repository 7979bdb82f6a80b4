/*
 * Shows the movie name as a floating strip across the top of the screen, added straight to the
 * WindowManager rather than into the activity layout. setAnchorView builds the content, a
 * LinearLayout holding the inflated widgetonvideo layout with its TextView set to the name from
 * the bundle. show attaches that content and schedules a FADE_OUT message, which calls hide after
 * the timeout. Touch and trackball events on this frame re-show it for 3 s. setAnchorView must run
 * before show, which reads contentView, and before hide, which returns early while mAnchor is
 * null.
 */
package com.velnelix.kool.tvapp.children;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

//在视频上方以浮动窗口显示影片名称
public class WidgetOnVideoView extends FrameLayout {

	private MediaController.MediaPlayerControl mPlayer;

	private Context mContext;

	private WindowManager mWindowManager;

	private View mRoot;

	private static final int FADE_OUT = 0;

	private static final int SHOW = 1;

	private static final int sDefaultTimeout = 3000;

	private WindowManager.LayoutParams wmParams;

	private LinearLayout contentView;

	private TextView tv; // 放着电影得名字

	private String tag = "WidgetOnVideoView";

	private View mAnchor;

	/**
	 * True while contentView is attached to the window manager; show sets it and hide clears it.
	 */
	private boolean mShowing = false;

	private String moviename = "";

	public WidgetOnVideoView(Context context, Bundle bundle) {
		super(context);
		mContext = context;

		moviename = bundle.getString("moviename");

	}

	public void setAnchorView(View view) {
		mAnchor = view;
		// This frame's own children are cleared, but contentView is never added to it; show
		// attaches that view directly to the window.
		removeAllViews();
		makeControllerView();
	}

	protected View makeControllerView() {
		initControllerView(mRoot);

		return mRoot;

	}

	private void initControllerView(View v) {

		// Each call builds a new LinearLayout, so calling setAnchorView again replaces
		// contentView.
		contentView = new LinearLayout(mContext);
		contentView.setGravity(Gravity.CENTER_VERTICAL);

		FrameLayout.LayoutParams WidgetParam = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		contentView.setLayoutParams(WidgetParam);

		View childview = LayoutInflater.from(mContext).inflate(
				R.layout.widgetonvideo, null);

		tv = (TextView) childview.findViewById(R.id.moviename);

		tv.setText(moviename);
		if (tv != null) {
			tv.setOnClickListener(tvClickListener);

		}

		
		contentView.addView(childview);
	}

	private View.OnClickListener tvClickListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	private View.OnClickListener ivClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			VideoViewFullScreenActivity.changeToStbScreen();
			hide();
			((Activity)mContext).finish();
		}
	};

	public void show() {
		show(sDefaultTimeout);
	}

	public void show(int timeout) {

		mWindowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		this.wmParams = new WindowManager.LayoutParams();
		// 设置window type
		this.wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		// 设置图片格式，效果为背景透明
		this.wmParams.format = PixelFormat.RGBA_8888;
		// 调整悬浮窗显示的停靠位置为顶部居中
		this.wmParams.gravity = Gravity.TOP | Gravity.CENTER;
		// 设置x、y初始值，相对于gravity
		this.wmParams.x = 0;
		this.wmParams.y = 0;

		// 设置悬浮窗口长宽数据
		this.wmParams.width = LayoutParams.FILL_PARENT;
		this.wmParams.height = LayoutParams.WRAP_CONTENT;

		// 显示浮动窗口
		if (contentView.getParent() == null)
			mWindowManager.addView(contentView, wmParams);
		mShowing = true;
		Message msg = mHandler.obtainMessage(FADE_OUT);
		// A timeout of 0 keeps the strip until hide is called. Otherwise any pending FADE_OUT is
		// dropped first, so the latest call wins: show at 0 s and again at 2 s hides at 5 s.
		if (timeout != 0) {
			mHandler.removeMessages(FADE_OUT);
			mHandler.sendMessageDelayed(msg, timeout);

		}
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		mPlayer = player;
		updatePausePlay();
	}

	private void updatePausePlay() {

		if (mRoot == null)
			return;

		if (mPlayer.isPlaying()) {

		} else {

		}

	}

	public void hide() {
		// Does nothing until setAnchorView has run, even while showing.
		if (mAnchor == null)
			return;

		if (mShowing) {
			try {
				mHandler.removeMessages(SHOW);

				// If the view is not attached, removeView throws IllegalArgumentException, which
				// is caught so mShowing is still cleared.
				mWindowManager.removeView(contentView);

			} catch (IllegalArgumentException ex) {
				Log.w("MediaController", "already removed");
			}
			mShowing = false;
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the widget; FADE_OUT is the only message
	 * it acts on.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case FADE_OUT:
				hide();
				break;

			}

		}
	};



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		show(sDefaultTimeout);
		Log.i(tag, "点击了");
		// Returning true consumes the touch, while the trackball handler returns false so that
		// event keeps propagating.
		return true;
	}


	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(sDefaultTimeout);
		Log.i(tag, "点击了");
		return false;
	}

}
