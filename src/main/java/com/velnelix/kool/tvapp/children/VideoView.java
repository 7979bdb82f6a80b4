/*
 * Extends the platform VideoView so a page learns the video's size once it is prepared, can resize
 * the view, and can attach a title widget and a controller that a touch brings up. The prepared
 * listener stores the width and height and then calls the size listener, which reads them back
 * through the getters. setWidget and setController make this view the player and anchor of each.
 */
package com.velnelix.kool.tvapp.children;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

// 两个播放页面使用的VideoView：视频尺寸已知后通知页面，并可设置显示尺寸、片名浮窗和控制条
public class VideoView extends android.widget.VideoView {

	public interface MySizeChangeLinstener {
		void doMyThings();
	}

	private MySizeChangeLinstener mMySizeChangeLinstener;
	private WidgetOnVideoView mWidget;
	private ControllerOnVideoView mController;
	private int mVideoWidth;
	private int mVideoHeight;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registered here in the constructor; a later setOnPreparedListener call would replace it,
		// and the size would then no longer be recorded.
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Both stay 0 until the first prepare.
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				if (mMySizeChangeLinstener != null) {
					mMySizeChangeLinstener.doMyThings();
				}
			}
		});
	}

	public void setMySizeChangeLinstener(MySizeChangeLinstener l) {
		mMySizeChangeLinstener = l;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	// 设置显示尺寸
	public void setVideoScale(int width, int height) {
		// Needs layout params already given by a parent. setFixedSize makes the surface match the
		// new size.
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = width;
		lp.height = height;
		setLayoutParams(lp);
		getHolder().setFixedSize(width, height);
	}

	public void setWidget(WidgetOnVideoView widget) {
		mWidget = widget;
		widget.setMediaPlayer(this);
		widget.setAnchorView(this);
	}

	public void setController(ControllerOnVideoView controller) {
		mController = controller;
		controller.setMediaPlayer(this);
		controller.setAnchorView(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mWidget != null) {
			mWidget.show();
		}
		if (mController != null) {
			mController.show();
		}
		return super.onTouchEvent(ev);
	}
}
