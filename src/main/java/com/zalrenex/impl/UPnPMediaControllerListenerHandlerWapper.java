/*
 * Forwards every media-controller callback to a wrapped listener on the thread of the Handler
 * created with the wrapper, so code on any thread can report results while the listener always
 * runs on that one thread. Each method copies its arguments into a Runnable, posts it and returns
 * at once. The Runnable checks the listener for null only when it runs, then calls the same method
 * with the same values. Posts made from one thread reach the listener in the order they were made.
 */
package com.zalrenex.impl;

import android.os.Handler;

import com.zalrenex.interfaces.UPnPMediaControllerListener;

public class UPnPMediaControllerListenerHandlerWapper implements UPnPMediaControllerListener {
	/**
	 * May be null; then each posted callback is dropped when it runs instead of failing.
	 */
	private UPnPMediaControllerListener listener;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the wrapper, so
	 * construction must happen on a thread that has a Looper, and that thread is where every
	 * callback lands.
	 */
	private Handler handler = new Handler();

	public UPnPMediaControllerListenerHandlerWapper(
			UPnPMediaControllerListener listener) {
		super();
		this.listener = listener;
	}
	
	/**
	 * Delivery is asynchronous: the caller gets no signal when or whether the listener has run,
	 * and later calls may already be queued behind this one.
	 */
	public void OnSetAVTransportURI(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnSetAVTransportURI(ret);
			}
		});
	}

	public void OnPlay(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnPlay(ret);
			}
		});
	}

	public void OnPause(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnPause(ret);
			}
		});
	}

	public void OnStop(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnStop(ret);
			}
		});
	}

	public void OnGetMute(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnGetMute(ret);
			}
		});
	}

	public void OnSetMute(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnSetMute(ret);
			}
		});
	}

	public void OnGetVolume(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnGetVolume(ret);
			}
		});
	}

	public void OnSetVolume(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnSetVolume(ret);
			}
		});
	}

	public void OnSeek(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnSeek(ret);
			}
		});
	}

	public void OnCommand(final int ret) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnCommand(ret);
			}
		});
	}

	/**
	 * Position and duration go into one Runnable, so the listener always receives the pair exactly
	 * as it was passed here.
	 */
	public void onPositionChange(final int position, final int duration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onPositionChange(position, duration);
			}
		});
	}

	public void onDurationChange(final int duration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onDurationChange(duration);
			}
		});
	}

	public void onTransportStateChange(final String TransportState) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onTransportStateChange(TransportState);
			}
		});
	}

	public void OnVolumeChange(final long volume) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnVolumeChange(volume);
			}
		});
	}

	public void OnBrowserResult(final boolean sync) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.OnBrowserResult(sync);
			}
		});
	}
}
