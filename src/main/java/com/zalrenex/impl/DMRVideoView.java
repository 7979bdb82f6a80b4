package com.zalrenex.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class DMRVideoView extends VideoView{
	public DMRVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void pause() {
		super.pause();
		// 2: paused
		UPnPMediaRender.notifyPlayStateChange(2);
	}

	@Override
	public void start() {
		super.start();
		// 3: playing
		UPnPMediaRender.notifyPlayStateChange(3);
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		// 1: stopped
		UPnPMediaRender.notifyPlayStateChange(1);
	}	
	

}
