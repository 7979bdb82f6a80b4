/*
 * Floating playback bar shown in its own system-alert window at the bottom of the screen, holding
 * a pause/play button, a progress bar and a time text. setAnchorView inflates those views and
 * setMediaPlayer supplies the player, and both must run before show, because show and setProgress
 * use them. Each show adds the window if it is not attached, shows the linked title widget,
 * refreshes the progress once and restarts a FADE_OUT message. The handler answers that message by
 * calling hide, which removes the window and hides the widget. The button toggles playback and
 * then calls show again.
 */
package com.velnelix.kool.tvapp.children;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;

//在视频下方以浮动窗口显示播放控制条：暂停/播放按钮、进度条和时间
public class ControllerOnVideoView extends FrameLayout {

	private static final int FADE_OUT = 0;

	/**
	 * Milliseconds from the latest show until FADE_OUT hides the bar.
	 */
	private static final int sDefaultTimeout = 3000;

	private MediaController.MediaPlayerControl mPlayer;

	private Context mContext;

	private WindowManager mWindowManager;

	private View contentView;

	private Button pauseButton;

	private ProgressBar progressBar;

	private TextView timeText;

	private WidgetOnVideoView otherWidget;

	/**
	 * Set by show and cleared by hide, so hide removes the window at most once per show and a
	 * repeated hide does nothing.
	 */
	private boolean mShowing = false;

	public ControllerOnVideoView(Context context, Bundle bundle) {
		super(context);
		mContext = context;
	}

	public void setAnchorView(View view) {
		// Inflated without a parent because the window manager hosts it; its size and position
		// come from the params built in show.
		contentView = LayoutInflater.from(mContext).inflate(R.layout.controlleronvideo, null);
		pauseButton = (Button) contentView.findViewById(R.id.pause);
		progressBar = (ProgressBar) contentView.findViewById(R.id.progress);
		timeText = (TextView) contentView.findViewById(R.id.time);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPauseResume();
			}
		});
	}

	public void setMediaPlayer(MediaController.MediaPlayerControl player) {
		mPlayer = player;
	}

	// 与片名浮窗一起显示和隐藏
	public void setOtherWidget(WidgetOnVideoView widget) {
		otherWidget = widget;
	}

	public void show() {
		if (mWindowManager == null) {
			// Looked up on the first show and kept, so hide can reach it, since hide only removes
			// a window after a show.
			mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		}
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// A system-alert window floats above the activity's own window rather than inside its
		// layout.
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
		wmParams.width = LayoutParams.MATCH_PARENT;
		wmParams.height = LayoutParams.WRAP_CONTENT;
		// Adding a view that is already attached makes WindowManager throw, so a repeated show
		// only refreshes the progress and the timer.
		if (contentView.getParent() == null)
			mWindowManager.addView(contentView, wmParams);
		mShowing = true;
		if (otherWidget != null)
			otherWidget.show();
		setProgress();
		// Dropping the pending FADE_OUT first means every show restarts the full 3000 ms countdown
		// instead of keeping the earlier deadline.
		mHandler.removeMessages(FADE_OUT);
		mHandler.sendEmptyMessageDelayed(FADE_OUT, sDefaultTimeout);
	}

	public void hide() {
		if (mShowing) {
			mWindowManager.removeView(contentView);
			mShowing = false;
		}
		// The widget is hidden even when the bar itself was not showing.
		if (otherWidget != null)
			otherWidget.hide();
	}

	// 按播放器当前位置更新进度条和时间
	public void setProgress() {
		// Example: position 5000 and duration 0 give a bar max of 0 and the text
		// 00:00:05/00:00:00. A negative duration is clamped to 0 for the bar and prints as
		// 00:00:00.
		int position = mPlayer.getCurrentPosition();
		int duration = mPlayer.getDuration();
		progressBar.setMax(Math.max(duration, 0));
		progressBar.setProgress(position);
		timeText.setText(stringForTime(position) + "/" + stringForTime(duration));
		// The label names the action a press would take: pause while playing, play otherwise.
		pauseButton.setText(mPlayer.isPlaying() ? R.string.pause : R.string.play);
	}

	public void doPauseResume() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		} else {
			mPlayer.start();
		}
		// show updates the label to the new state and restarts the hide timer.
		show();
	}

	private static String stringForTime(int timeMs) {
		// Example: 3725400 ms is 3725 s, which prints as 01:02:05. Negative times print as
		// 00:00:00, and hours are not wrapped at 24.
		int totalSeconds = Math.max(timeMs, 0) / 1000;
		return String.format("%02d:%02d:%02d", totalSeconds / 3600, totalSeconds / 60 % 60, totalSeconds % 60);
	}

	/**
	 * Created without an explicit looper, so it is bound to the thread that builds this view, and
	 * hide runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FADE_OUT) {
				hide();
			}
		}
	};
}
