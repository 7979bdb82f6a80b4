/*
 * Implements every renderer callback as an empty method; extend it and override only the events
 * needed, and the rest are ignored.
 */
package com.zalrenex.impl;

import com.zalrenex.interfaces.UPnPMediaRenderListener;

public class UPnPMediaRenderListenerImpl implements UPnPMediaRenderListener {

	@Override
	public void OnSetAVTransportURI(String uri, String metaData) {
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
	public void OnSetMute(boolean mute) {
	}

	@Override
	public void OnGetVolume(String ret) {
	}

	@Override
	public void OnSetVolume(int volume) {
	}

	@Override
	public void OnSeek(int position) {
	}

	@Override
	public void OnRemoteString(String code) {

	}

}
