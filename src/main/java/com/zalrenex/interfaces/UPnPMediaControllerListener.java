/*
 * Callbacks a media controller gets: one result code per command it sent, plus updates on
 * position, duration, transport state and volume, and the end of a browse.
 */
package com.zalrenex.interfaces;

public interface UPnPMediaControllerListener {
	void OnSetAVTransportURI(int ret);

	void OnPlay(int ret);

	void OnPause(int ret);

	void OnStop(int ret);

	void OnGetMute(int ret);

	void OnSetMute(int ret);

	void OnGetVolume(int ret);

	void OnSetVolume(int ret);

	void OnSeek(int ret);

	void OnCommand(int ret);

	void onPositionChange(int position, int duration);

	void onDurationChange(int duration);

	void onTransportStateChange(String TransportState);

	void OnVolumeChange(long volume);

	void OnBrowserResult(boolean sync);
}
