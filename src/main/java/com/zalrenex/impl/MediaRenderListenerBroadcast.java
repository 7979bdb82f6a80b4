/*
 * Implements UPnPMediaRenderListener by rebroadcasting renderer requests (set URI, play, pause,
 * stop, seek, volume, mute and remote strings) as intents with the same action and key/value
 * layout as the controller broadcasts. The capitalised interface methods for volume and mute hand
 * off to lower-case helpers that do the sending, while OnGetMute and OnGetVolume send nothing.
 * Event codes are offsets from DMRENDERBASE, e.g. ON_SEEK is 10000 + 7 = 10007.
 */
package com.zalrenex.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalrenex.interfaces.UPnPMediaRenderListener;

public class MediaRenderListenerBroadcast implements UPnPMediaRenderListener {

	private static final String tag = "com.signagesky.dlna.MediaRenderListenerBroadcast";
	private Context mContext;
	public static final String ACTION = "com.signagesky.dlna.BroadcastListener";
	public static final String EXTRA_KEY = "key";
	public static final String EXTRA_VALUE = "value";
	/**
	 * The base keeps renderer codes at 10000 and above, clear of the controller codes 1 to 101
	 * that share the same action.
	 */
	public static final int DMRENDERBASE = 10000;
	public static final int ON_DMR_READY = DMRENDERBASE+13;
	public static final int ON_SET_URI = DMRENDERBASE+3;
	public static final int ON_PLAY = DMRENDERBASE+4;
	public static final int ON_PAUSE = DMRENDERBASE+9;
	public static final int ON_STOP = DMRENDERBASE+10;
	public static final int ON_SEEK = DMRENDERBASE+7;
	public static final int ON_PLAYING = DMRENDERBASE+6;
	public static final int ON_COMMAND = DMRENDERBASE+14;
	public static final int ON_SET_VOLUME = DMRENDERBASE+11;
	public static final int ON_SET_MUTE = DMRENDERBASE+12;

	
	public MediaRenderListenerBroadcast(Context context) {
		mContext = context;
	}

	public void onSetVolume(int volume) {
		Log.d(tag, "onSetVolume:" + volume);
     	// The log line always runs, but the broadcast is skipped when the object was built with a
     	// null context.
     	if(mContext != null){
     		Bundle bundle = new Bundle();
     		bundle.putInt("volume", volume);
     		
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_KEY, ON_SET_VOLUME);
            intent.putExtra(EXTRA_VALUE, bundle);
            mContext.sendBroadcast(intent);
        }
	}

	public void onSetMute(boolean mute) {
		Log.d(tag, "onSetMute:" + mute);
     	if(mContext != null){
     		Bundle bundle = new Bundle();
     		bundle.putBoolean("mute", mute);
     		
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_KEY, ON_SET_MUTE);
            intent.putExtra(EXTRA_VALUE, bundle);
            mContext.sendBroadcast(intent);
        }
	}

	@Override
	public void OnGetMute(String ret) {
	}
	@Override
	public void OnSetMute(boolean bMute) {
		onSetMute(bMute);
	}
	@Override
	public void OnGetVolume(String volume) {
		// Get requests produce no broadcast; only set requests are forwarded.
		return;
	}

	@Override
	public void OnSetVolume(int volume) {
		onSetVolume(volume);
	}

	@Override
	public void OnSetAVTransportURI(String uri,String type) {		
		Log.d(tag, "onSetURI");
     	if(mContext != null){
     		Bundle bundle = new Bundle();
     		bundle.putString("uri", uri);
     		bundle.putString("type", type);
     		
            Intent intent = new Intent(ACTION);
            // Receivers read the URI under "uri" and its type under "type" from the value bundle.
            intent.putExtra(EXTRA_KEY, ON_SET_URI);
            intent.putExtra(EXTRA_VALUE, bundle);
            mContext.sendBroadcast(intent);
        }			
	}

	@Override
	public void OnPlay() {
		Log.d(tag, "play");
     	if(mContext != null){
     		// An empty bundle is still attached, so receivers can read "value" as a Bundle for
     		// every event code.
     		Bundle bundle = new Bundle();
     		
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_KEY, ON_PLAY);
            intent.putExtra(EXTRA_VALUE, bundle);
            mContext.sendBroadcast(intent);
        }			
	}

	@Override
	public void OnPause() {
		Log.d(tag, "pause");
     	if(mContext != null){
     		Bundle bundle = new Bundle();
     		
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_KEY, ON_PAUSE);
            intent.putExtra(EXTRA_VALUE, bundle);
            mContext.sendBroadcast(intent);
        }			
	}

	@Override
	public void OnStop() {
		Log.d(tag, "stop");
     	if(mContext != null){
     		Bundle bundle = new Bundle();
     		
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_KEY, ON_STOP);
            intent.putExtra(EXTRA_VALUE, bundle);
            mContext.sendBroadcast(intent);
        }			
	}

	@Override
	public void OnSeek(int pos) {
		// The position is passed on as received, in whatever unit the caller used.
		Log.d(tag, String.format("seek:%d", pos));

     	if(mContext != null){
     		Bundle bundle = new Bundle();
     		bundle.putInt("position", pos);
     		
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_KEY, ON_SEEK);
            intent.putExtra(EXTRA_VALUE, bundle);
            mContext.sendBroadcast(intent);
        }				
	}
	
	@Override
	public void OnRemoteString(String strParam) {
		Log.d(tag, strParam);

     	if(mContext != null){
     		Bundle bundle = new Bundle();
     		// The remote string goes under "code", with event code ON_COMMAND (10014).
     		bundle.putString("code", strParam);
     		
            Intent intent = new Intent(ACTION);
            intent.putExtra(EXTRA_KEY, ON_COMMAND);
            intent.putExtra(EXTRA_VALUE, bundle);
            mContext.sendBroadcast(intent);
        }				
		
	}

}
