/*
 * A VideoView that reports the matching play state to UPnPMediaRender after each pause, start or
 * stopPlayback, so the renderer's state follows the local player.
 */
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
		// The super call runs first, so the state is reported only after the player has acted.
		super.pause();
		UPnPMediaRender.notifyPlayStateChange(UPnPMediaRender.DMR_PS_Paused);
	}

	@Override
	public void start() {
		super.start();
		UPnPMediaRender.notifyPlayStateChange(UPnPMediaRender.DMR_PS_Playing);
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		UPnPMediaRender.notifyPlayStateChange(UPnPMediaRender.DMR_PS_Stopped);
	}	
	

}
