package com.zalrenex.impl;

import com.zalrenex.interfaces.UPnPMediaRenderListener;

/**
 * No-op adapter: each callback ignores its arguments, so a subclass overrides only what it
 * handles.
 */
public class UPnPMediaRenderListenerImpl implements UPnPMediaRenderListener {

	@Override
	public void OnSetAVTransportURI(String Uri, String metaData) {
	}

	@Override
	public void OnPlay() {
	}

	@Override
	public void OnPause() {
	}

	@Override
	public void OnStop() {
	}

	@Override
	public void OnGetMute(String ret) {
	}

	@Override
	public void OnSetMute(boolean ms) {
	}

	@Override
	public void OnGetVolume(String ret) {
	}

	@Override
	public void OnSetVolume(int ret) {
	}

	@Override
	public void OnSeek(int ret) {
	}

	@Override
	public void OnRemoteString(String str) {

	}

}
