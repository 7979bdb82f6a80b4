/*
 * Implements every controller callback as an empty method, so a caller can extend it and override
 * only the events it needs; anything not overridden is ignored. An instance can be passed to
 * UPnPMediaControllerListenerHandlerWapper to have its overrides run on that wrapper's Handler
 * thread.
 */
package com.zalrenex.impl;

import com.zalrenex.interfaces.UPnPMediaControllerListener;

public class UPnPMediaControllerListenerImpl implements UPnPMediaControllerListener {

	@Override
	public void OnSetAVTransportURI(int ret) {
	    
	}

	@Override
	public void OnPlay(int ret) {
	    
	}

	@Override
	public void OnPause(int ret) {
	    
	}

	@Override
	public void OnStop(int ret) {
	    
	}

	@Override
	public void OnGetMute(int ret) {
	    
	}

	@Override
	public void OnSetMute(int ret) {
	    
	}

	@Override
	public void OnGetVolume(int ret) {
	    
	}

	@Override
	public void OnSetVolume(int ret) {
	    
	}

	@Override
	public void OnSeek(int ret) {
	    
	}

	@Override
	public void OnCommand(int ret) {
	    
	}

	@Override
	public void onPositionChange(int position, int duration) {
	    
	}

	@Override
	public void onDurationChange(int duration) {
	    
	}

	@Override
	public void onTransportStateChange(String TransportState) {
	    
	}

	@Override
	public void OnVolumeChange(long volume) {
	    
	}

	@Override
	public void OnBrowserResult(boolean sync) {
	    
	}

}
