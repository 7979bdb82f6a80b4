/*
 * Wraps a UPnPMediaRenderListener so that the locked dispatch loops in UPnPMediaRender only queue
 * work. Each method posts a Runnable to the Handler built with the wrapper and returns. The
 * Runnable calls the same method on the wrapped listener, provided the listener is non-null when
 * it runs. Registering the wrapper in place of the listener keeps slow listener code out of the
 * locked loop. It also lets the listener add or remove listeners without touching the list
 * mid-iteration.
 */
package com.zalrenex.impl;

import android.os.Handler;

import com.zalrenex.interfaces.UPnPMediaRenderListener;

public class UPnPMediaRenderListenerHandlerWapper implements
		UPnPMediaRenderListener {
	/**
	 * Bound to the Looper of the constructing thread, so the wrapper must be created on a thread
	 * that has one, and all callbacks run there in posting order.
	 */
	private Handler handler = new Handler();
	private UPnPMediaRenderListener listener;

	public UPnPMediaRenderListenerHandlerWapper(
			UPnPMediaRenderListener listener) {
		super();
		this.listener = listener;
	}

	public void OnSetAVTransportURI(final String uri, final String metaData) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnSetAVTransportURI(uri, metaData);
			}
		});
	}

	public void OnPlay() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnPlay();
			}
		});
	}

	public void OnPause() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnPause();
			}
		});
	}

	public void OnStop() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnStop();
			}
		});
	}

	public void OnGetMute(final String ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnGetMute(ret);
			}
		});
	}

	public void OnSetMute(final boolean mute) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnSetMute(mute);
			}
		});
	}
	
	public void OnGetVolume(final String ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnGetVolume(ret);
			}
		});
	}

	public void OnSetVolume(final int volume) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnSetVolume(volume);
			}
		});
	}

	public void OnSeek(final int time) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnSeek(time);
			}
		});
	}

	public void OnRemoteString(final String code) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnRemoteString(code);
			}
		});
	}
}
