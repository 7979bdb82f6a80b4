/*
 * Callbacks a renderer gets as remote commands arrive, each carrying that command's argument.
 */
package com.zalrenex.interfaces;

public interface UPnPMediaRenderListener {
	void OnSetAVTransportURI(String uri, String metaData);

	void OnPlay();

	void OnPause();

	void OnStop();

	void OnGetMute(String ret);

	void OnSetMute(boolean mute);

	void OnGetVolume(String ret);

	void OnSetVolume(int volume);

	void OnSeek(int position);

	void OnRemoteString(String code);
}
