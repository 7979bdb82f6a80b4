/*
 * Plays a video URL full screen, using the url, name, time and currenturl extras from the
 * launching intent. onCreate wires the video view, a title widget and a playback controller, which
 * share one bundle carrying the movie name. onResume then loads the URI, starts playback and seeks
 * to any pending position. A Handler polls each second until playback starts so it can hide the
 * spinner, and it shows a toast when the error listener reports a failure and finishes the
 * activity. onPause passes the position to WebViewActivity.recordPlayTime before stopping, the
 * D-pad seeks or toggles pause, and size-change callbacks refit the view to the screen.
 */
package com.velnelix.kool.tvapp.children;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.velnelix.kool.tvapp.children.utils.ActivityHolder;
import com.umeng.analytics.MobclickAgent;

public class VideoViewFullScreenActivity extends Activity implements
		View.OnKeyListener, VideoView.MySizeChangeLinstener {
	public static final String TAG = "VideoViewFullScreenActivity";
	/**
	 * Static so the static changeToStbScreen can read the playback position; each initView
	 * overwrites it with the newest instance's view.
	 */
	private static VideoView mVideoView;
	private ControllerOnVideoView mController; // 用于控制播放
	private WidgetOnVideoView mWidget;

	private static ProgressBar waitpb;

	private static final int SCREEN_DEFAULT = 1; // 设置2种尺寸，全屏，默认
	private static final int SCREEN_FULL = 0;
	private static final int WAITFORPLAY = 1;
	private static final int PLAYERROR = 2;

	private boolean isFullScreen = true;

	private Uri mUri;
	/**
	 * A value of -1 means no seek is pending; onResume seeks only for values of zero or more, then
	 * resets it to -1.
	 */
	private int mPositionWhenPaused = -1;
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int popupHeight = 0;
	private Intent intent;
	private String moviename = "";
	/**
	 * When true, onPause reports position 0 instead of the current position.
	 */
	private boolean isCompleted = false;
	private String currentUrl; // 保存当前的url地址

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_view_full_screen);
		ActivityHolder.getInstance().addActivity(this);
		initView();
		// This must run before onResume, which reads mUri. It also stores the "time" extra here, so
		// the first onResume seeks to that start position after it has begun playback.
		prepareInitData();
		// Must follow initView, because it attaches the widget and controller to mVideoView.
		setMoudle();
		// Fills screenWidth and screenHeight, which setVideoScale needs later when doMyThings
		// fires.
		getDisplayScreenSize();
		mVideoView.setOnKeyListener(this);
		mVideoView.setMySizeChangeLinstener(this);
	}

	public void onResume() {
		// onPause stops playback, so every onResume reloads the URI.
		mVideoView.setVideoURI(mUri);
		mVideoView.start();
		if (mPositionWhenPaused >= 0) {
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	private void initView() {

		mVideoView = (VideoView) findViewById(R.id.videoView1);
		
		
		waitpb = ((ProgressBar) findViewById(R.id.progressbar));
		
		// handler is an instance field initializer, so it already exists here; this starts the
		// polling loop handled in handleMessage.
		handler.sendEmptyMessage(WAITFORPLAY);

		
		//当视频播放完结，设置循环播放
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Log.i(TAG, "调用setOnCompletionListener()");
				// Looping reloads the same URI and starts again from the beginning; it does not
				// seek.
				mVideoView.setVideoURI(mUri);
				mVideoView.start();
			}
		});
		
		//当视频播放出错时，提示不能播放，并finish退出。
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.i(TAG, "调用setOnErrorListener()");
				
				// The toast is posted through handler, and finish() then closes the activity.
				handler.sendEmptyMessage(PLAYERROR);
				
				finish();

				return false;
			}
		});
		
	}


	
	//轮询播放状态，开始播放后隐藏等待进度条；不能播放时提示
	public Handler handler = new Handler() {  
	    // The no-argument Handler binds to the looper of the thread that builds the activity,
	    // which is the main thread, so handleMessage may touch views.
	    public void handleMessage(Message msg) {   
	    	 switch (msg.what) {   
	            case WAITFORPLAY:   
	            	// Polling repeats every 1000 ms until playback starts or onDestroy.
	            	// removeMessages drops any duplicate polls still queued.
	            	if (mVideoView.isPlaying()) {
	            		waitpb.setVisibility(View.INVISIBLE);
	            		handler.removeMessages(WAITFORPLAY);
					} else {
						handler.sendEmptyMessageDelayed(WAITFORPLAY, 1000);
					}
	                break;   
	            case PLAYERROR:
	            	Toast.makeText(VideoViewFullScreenActivity.this, "视频不能播放", Toast.LENGTH_SHORT).show();
	            	break;
           }   
	    }
	};
		

	// 取出首页传递的相关参数
	private void prepareInitData() {
		intent = getIntent();
		// The intent must carry extras; url is parsed into mUri below.
		String url = (String) intent.getExtras().get("url");
		
		moviename = (String) intent.getExtras().get("name");
		// Going through String.valueOf accepts either an Integer or a numeric String extra, so
		// "15000" gives 15000 ms; a missing extra becomes "null" and parseInt throws
		// NumberFormatException.
		int time = Integer.parseInt(String.valueOf(intent.getExtras().get(
				"time")));

		currentUrl = (String) intent.getExtras().get("currenturl");
		mUri = Uri.parse(url);
		mPositionWhenPaused = time;
	}

	// 封装监听对象及相关语句,WidgetOnVideoView为自定义
	private void setMoudle() {
		// One bundle is passed to both the widget and the controller, and it holds only the movie
		// name.
		Bundle bundle = new Bundle();
		bundle.putString("moviename", moviename);


		mWidget = new WidgetOnVideoView(this, bundle);
	
		mVideoView.setWidget(mWidget);


		
		mController = new ControllerOnVideoView(this, bundle);




		mVideoView.setController(mController);
		
		
		mController.setOtherWidget(mWidget);

		
	}

	public void onPause() {
		// The position is captured before stopPlayback so that onResume can seek back to it.
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		Log.i(TAG, "调用onPause()");
		// Stop video when the activity is pause.
		
		if(isCompleted){
			mPositionWhenPaused = 0;
		}
		
		WebViewActivity.recordPlayTime(mPositionWhenPaused);
		
		mVideoView.stopPlayback();


		
		
		Log.i(TAG, "onPause(): mPositionWhenPaused = "
				+ mPositionWhenPaused);
		super.onPause();
		MobclickAgent.onPause(this); 
	}
	
	
	public void onDestroy() {
		Log.i(TAG, "调用 onDestroy()");
		// Removes only WAITFORPLAY, so no poll runs after the activity is gone; a queued PLAYERROR
		// can still show its toast.
		handler.removeMessages(WAITFORPLAY);

		super.onDestroy();
	}

	// 获得屏幕尺寸
	private void getDisplayScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		this.screenWidth = width;
		this.screenHeight = height;
		// 设置窗口高度
		this.popupHeight = this.screenHeight / 4;
	}

	/**
	 * Static so that WidgetOnVideoView can call it without an activity reference; it reads the
	 * static mVideoView.
	 */
	public static void changeToStbScreen() {
		
			WebViewActivity.changeToStbScreen(mVideoView.getCurrentPosition());
		
	}



	// 根据屏幕的尺寸改变窗口大小
	private void setVideoScale(int flag) {



		
		switch (flag) {

     
		case SCREEN_FULL: // 为全屏
			
			Log.i(TAG, "screenWidth: "+screenWidth+" screenHeight: "+screenHeight);
			mVideoView.setVideoScale(screenHeight, screenHeight);
		
			
			// FLAG_FULLSCREEN hides the status bar.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
			
			break;
			
            /*
             * 如果要重新设置videoview的尺寸,那么屏幕可视范围应该扣除状态栏(25),实测状态栏高度为25,非dip
             * displaymetrics.heightPixels为当前可视尺寸. videoWidth,videoHeight为视频画面的尺寸.
             */
		case SCREEN_DEFAULT:

			int videoWidth = mVideoView.getVideoWidth();

			int videoHeight = mVideoView.getVideoHeight();

			int mWidth = screenWidth;
			
			int mHeight = screenHeight - 25;// 减去状态栏的高度

			/* 如果判断成立,则说明显示的比例是宽度不变,高度不够. 反之,说明宽度不够,称高无法显示全. */
			/* 先用宽度方式拉伸算出高度,如果高度超过屏幕,则采用高度拉伸的方式算出宽度. */
			if (videoWidth > 0 && videoHeight > 0) {

				// The aspect ratios are compared by cross-multiplying, so no float division is
				// needed. For a 1920x1080 video on a 1280x720 screen, mHeight is 695:
				// 1920*695=1,334,400 < 1280*1080=1,382,400, so mWidth becomes 695*1920/1080=1235
				// (truncated), giving 1235x695. If either video size is zero, the whole area is
				// used.
				if (videoWidth * mHeight > mWidth * videoHeight) {

					mHeight = mWidth * videoHeight / videoWidth;

				} else if (videoWidth * mHeight < mWidth * videoHeight) {

					mWidth = mHeight * videoWidth / videoHeight;

				}
			}
			
			Log.i(TAG, "screenWidth: "+screenWidth+" screenHeight: "+screenHeight);
			mVideoView.setVideoScale(mWidth, mHeight);
		
			
			// Shows the status bar again, which matches the 25 px subtracted from the height.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); // 取消全屏
			break;

		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only key-down events are handled; key-up events fall through and return false.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// 直接退出，并返回一个结果码
				Intent intent = new Intent();
				// The caller receives this extra together with RESULT_OK.
				intent.putExtra("result", "FullVideoCancel");

				// 使用setResult返回一个result和Intent对象
				setResult(RESULT_OK, intent);
				finish();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				int pos = mVideoView.getCurrentPosition();
				pos -= 2500; // 2.5 seconds, in milliseconds
				// The raw value goes to seekTo, so at 1000 ms this asks for -1500.
				mVideoView.seekTo(pos);
				// Refreshes the controller's progress display after the seek.
				mController.setProgress();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				int pos = mVideoView.getCurrentPosition();
				pos += 2500; // 2.5 seconds, in milliseconds
				mVideoView.seekTo(pos);
				mController.setProgress();
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
					|| keyCode == KeyEvent.KEYCODE_ENTER) {
				mController.doPauseResume();
			}
		}
		// Every key except BACK returns false, so the view's default handling still runs after the
		// seek or pause toggle.
		return false;
	}

	@Override
	public void doMyThings() {
		setVideoScale(SCREEN_DEFAULT);
		
	}

}
