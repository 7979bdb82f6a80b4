/*
 * Bridges player state and incoming renderer commands through static members. The notify methods
 * store position, duration and URI in static fields and write the values as UPnP state variables
 * through ZalreNex.get().getUpnp(). The command methods, such as play, seek and onSetURI, call
 * every registered UPnPMediaRenderListener, and onSetURI and keyboard also call ZalreNex's event
 * listener when one is set. The listener list is the shared mutable structure, and every access to
 * it locks on the list itself.
 */
package com.zalrenex.impl;

import android.content.Context;
import android.util.Log;

import com.zalrenex.ZalreNex;
import com.zalrenex.interfaces.UPnPMediaRenderListener;

import java.util.ArrayList;

public class UPnPMediaRender {
	/**
	 * Player-state codes accepted by notifyPlayStateChange, each mapped there to a TransportState
	 * string.
	 */
	public static final int DMR_PS_NoMedia = 0;
	public static final int DMR_PS_Stopped = 1;
	public static final int DMR_PS_Paused = 2;
	public static final int DMR_PS_Playing = 3;
	public static final int DMR_PS_Transitioning = 4;
	
    /**
     * Last URI passed to notifyURIChange; null until the first call.
     */
    public static String currentUrl;
    /**
     * Seconds, as last passed to notifyPositionChange and read back by getCurrentPosition.
     */
    public static int currentPosition = 0;
    public static int duration = 0;
	static Context mContext;
	public static final String tag = "DMRender";
	
    /**
     * Holds no duplicates. Dispatch iterates while holding this list's lock, so a listener that
     * calls addListener or removeListener synchronously inside a callback modifies the list
     * mid-iteration and triggers a ConcurrentModificationException.
     */
    private static ArrayList<UPnPMediaRenderListener> mediaRenderListener = new ArrayList<UPnPMediaRenderListener>();	
	
	public static void setContext(Context context)
	{
		mContext = context;
	}
	
	@SuppressWarnings("unused")
    public static void notifyPositionChange(int position)
	{
	    currentPosition = position; // for getters
		// Formats seconds as HH:MM:SS: 3725 gives 3725/3600 = 1, 3725%3600/60 = 2 and 3725%60 = 5,
		// so "01:02:05"; hours above 99 simply print more digits.
		String postitionStr = String.format("%02d:%02d:%02d", 
                                            position / 3600,
		                                    position % 3600 / 60,
		                                    position % 60);
		// The relative and absolute positions are both set to the same string.
		ZalreNex.get().getUpnp().SetStateVariable("RelativeTimePosition", postitionStr);
		ZalreNex.get().getUpnp().SetStateVariable("AbsoluteTimePosition", postitionStr);
	}
	
	public static int getCurrentPosition()
	{
		return currentPosition;
	}
	
	@SuppressWarnings("unused")
    public static void notifyPlayStateChange(int playState)
	{
	    if (ZalreNex.get().getUpnp() != null) {
        	// Kept as the result for any code outside 0..4, so such codes report NO_MEDIA_PRESENT.
        	String value = "NO_MEDIA_PRESENT";
        	switch (playState) {
        	case DMR_PS_NoMedia:
        	    value = "NO_MEDIA_PRESENT";
        	    break;
        	case DMR_PS_Stopped:
                value = "STOPPED";
        	    break;
        	case DMR_PS_Paused:
                value = "PAUSED_PLAYBACK";
        	    break;
        	case DMR_PS_Playing:
                value = "PLAYING";
        	    break;
        	case DMR_PS_Transitioning:
                value = "TRANSITIONING";
        	    break;
        	}
	        ZalreNex.get().getUpnp().SetStateVariable("TransportState", value);
	    }
	}
	
    @SuppressWarnings("unused")
    public static void notifyDurationChange(int d)
	{
	    // Stored before the null check, so getDuration reflects the value even when no UPnP
	    // instance exists.
	    duration = d; // for getters
	    if (ZalreNex.get().getUpnp() != null) {
	        // Uses the same HH:MM:SS format as positions; for example, 7384 gives "02:03:04",
	        // which is written to both track and media duration.
	        String durationStr = String.format("%02d:%02d:%02d", 
	                                           d / 3600,
	                                           d % 3600 / 60,
	                                           d % 60);
	        ZalreNex.get().getUpnp().SetStateVariable("CurrentTrackDuration", durationStr);
	        ZalreNex.get().getUpnp().SetStateVariable("CurrentMediaDuration", durationStr);
	    }
	}

    public static int getDuration()
	{
		return duration;
	}

    public static void notifyURIChange(String uri)
	{
	    currentUrl = uri;
	}
    
    public static void notifyVolumeChange(int volume)
	{
	    if (ZalreNex.get().getUpnp() != null) {
    	    String volumeString = String.format("%d", volume);
    	    ZalreNex.get().getUpnp().SetStateVariable("Volume", volumeString);
	    }
	}

    public static void addListener(UPnPMediaRenderListener listener) {
    	synchronized (mediaRenderListener) {
    		// contains uses equals, so adding the same listener twice keeps one entry, and
    		// removeListener drops that single entry.
    		if(!mediaRenderListener.contains(listener))
    			mediaRenderListener.add(listener);
		}
    }
    
    public static void removeListener(UPnPMediaRenderListener listener) {
    	synchronized (mediaRenderListener) {
    		if(mediaRenderListener.contains(listener))
    			mediaRenderListener.remove(listener);
		}
    }
    
    public static void onSetVolume(int volume) {
    	Log.d(tag,"onSetVolume volume:"+volume);
    	synchronized (mediaRenderListener) {
			for (UPnPMediaRenderListener l : mediaRenderListener) {
				l.OnSetVolume(volume);
			}
		}
    }
    
    public static void onSetMute(boolean mute) {
    	Log.d(tag,"onSetMute mute:"+mute);
    	synchronized (mediaRenderListener) {
			for (UPnPMediaRenderListener l : mediaRenderListener) {
				l.OnSetMute(mute);
			}
		}
    }
    
    public static int onSetURI(String uri, String metaData) {
    	Log.d(tag,"onSetURI uri:"+uri);
    	synchronized (mediaRenderListener) {
			for (UPnPMediaRenderListener l : mediaRenderListener) {
				// Listeners run synchronously on the caller's thread while the lock is held.
				// Register a UPnPMediaRenderListenerHandlerWapper to move that work onto its
				// Handler thread.
				l.OnSetAVTransportURI(uri,metaData);
			}
		}
	    if (ZalreNex.get().getEventListener() != null) {
	        ZalreNex.get().getEventListener().onURISet(uri, metaData);
	    }
    	// Returns 0 whatever the listeners do.
    	return 0;
    }
    
    public static void play() {
    	synchronized (mediaRenderListener) {
			for (UPnPMediaRenderListener l : mediaRenderListener) {
				l.OnPlay();
			}
		}
    }
    
    public static void pause() {
    	synchronized (mediaRenderListener) {
			for (UPnPMediaRenderListener l : mediaRenderListener) {
				l.OnPause();
			}
		}
    }
    
    public static void stop() {
    	
    	synchronized (mediaRenderListener) {
			for (UPnPMediaRenderListener l : mediaRenderListener) {
				l.OnStop();
			}
		}
    }
    
    public static void seek(int position) {
    	synchronized (mediaRenderListener) {
			for (UPnPMediaRenderListener l : mediaRenderListener) {
				l.OnSeek(position);
			}
		}
    }
    
    /**
     * Returns 0 when code is null, not a decimal int or out of int range: "12" gives 12, while
     * "abc" and "99999999999" give 0, which cannot be told apart from a real "0".
     */
    public static int parseInt(String code)
    {
        int ret = 0;
        try {
            ret = Integer.parseInt(code);
        }
        catch (Exception ex) {
        }
        return ret;
    }
    
    public static void keyboard(String code) {
    	synchronized (mediaRenderListener) {
    		for (UPnPMediaRenderListener l : mediaRenderListener) {
    			// Listeners get the raw string, while the event listener below gets only its
    			// parsed integer and a null second argument.
    			l.OnRemoteString(code);
    		}
    	}
        if (ZalreNex.get().getEventListener() != null) {
            ZalreNex.get().getEventListener().onKeyPressed(parseInt(code), null);
        }
    }
}
