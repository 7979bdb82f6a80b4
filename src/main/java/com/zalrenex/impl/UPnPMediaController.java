/*
 * Static facade between app code and the native DLNA stack held by ZalreNex. Commands go out
 * through ZalreNex.get().getUpnp(), most of them only after checkCurrentDevice succeeds, and they
 * return nothing. Results come back through the static On and on methods, which update
 * UPnPDeviceManager or fan out to the registered UPnPMediaControllerListener list and the ZalreNex
 * event listener. A Handler drives position polling, and a map keyed by request time pairs each
 * connection check with the task that handles its reply.
 */
package com.zalrenex.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalrenex.ZalreNex;
import com.zalrenex.interfaces.UPnPMediaControllerListener;
import com.zalrenex.model.ContentItem;
import com.zalrenex.model.Device;
import com.zalrenex.model.MediaServerDevice;
import com.zalrenex.util.DLNAUtil;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UPnPMediaController {
	/**
	 * Context recorded by startDMC and shared by every static method.
	 */
	private static Context mContext;

	private static final String tag = "UPnPMediaController";

	public static final int AVRCP_PLAYING = 0;
	public static final int AVRCP_STOPPED = 1;// 停止
	public static final int AVRCP_PAUSED = 2;// 暂停状态

	private static final int AVRCP_RECORDING = 3;
	public static final int AVRCP_TRANSITIONING = 4;

	private static final int AVRCP_NO_MEDIA = 5;

	private static final int AVRCP_UNKNOWN = 6;

	/**
	 * 用于得到播放位置
	 */

	public static final int GET_POSITION = 5;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}

	/**
	 * Records the context, then initializes the DLNA stack only when ZalreNex reports it is not
	 * running, so repeated calls do not reinitialize it.
	 */
	private static void startDMCThread(Context context) {
		setContext(context);
		if (!ZalreNex.get().isRunning()) {
			ZalreNex.get().initializeDLNA();
		}
	}

	public static void startDMC(Context context) {
		startDMCThread(context);
	}

	/**
	 * Non-null while a refresh is running or within its one-second cool-down; Refresh uses it as a
	 * guard.
	 */
	private static Thread refreshThread;

	/**
	 * 刷新，功能为，停止，重启即相当于重新启动程序，短时间内进行第二次刷新则无效
	 * 
	 * @return
	 */
	public static boolean Refresh() {
		// A call made while the previous refresh thread is still set is rejected with false, so
		// the guard window is the restart time plus one second.
		if (refreshThread != null) {
			Log.d(tag, "不能过快的重复刷新");
			return false;
		}
		refreshThread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						// Stops the stack if it is running, initializes it if no UPnP object
						// exists, starts it, then restarts the HTTP and FTP servers;
						// StartHttpServer blocks this thread until the new HTTP server exists.
						if (ZalreNex.get().isRunning()) {
							// 在服务启动的情况下，停止服务。
							ZalreNex.get().getUpnp().stop();
						}

						if (ZalreNex.get().getUpnp() == null) {
							// 如果UPnP为空，则初始化UPnP
							ZalreNex.get().initializeDLNA();
						}

						ZalreNex.get().getUpnp().start();
						ZalreNex.get().getUpnp().StartHttpServer();
						ZalreNex.get().startFtpServer();
						// 延迟1 秒钟才允许第二次刷新
						try {
							Thread.sleep(1 * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Cleared only after the sleep, which ends the cool-down and lets the next
						// Refresh through.
						refreshThread = null;
					}
				});
		refreshThread.start();
		return true;
	}

	/**
	 * Clears the current renderer first (a null ID skips the native call), then tears down the
	 * stack.
	 */
	public static void stopDMC() {
		UPnPDeviceManager.setCurrentDevice(null);
		ZalreNex.get().unInitializeDLNA();
	}

	/**
	 * 发送开始运行命令
	 */
	public static void start() {
		if(ZalreNex.get().checkCurrentDevice())
		{
			ZalreNex.get().getUpnp().DMCStart();
		}
	}

	/**
	 * 发送停止运行命令
	 */
	public static void stop() {
		if (ZalreNex.get().checkCurrentDevice()) {
			ZalreNex.get().getUpnp().DMCStop();
		}
	}

	/**
	 * 发送暂停运行命令
	 */
	public static void pause() {
		if (ZalreNex.get().checkCurrentDevice()) {
			ZalreNex.get().getUpnp().DMCPause();
		}
	}

	/**
	 * 设置当前媒体URI
	 * 
	 * @param url
	 *            URI
	 */
	public static void setUri(String url, String metaData) {
		if (ZalreNex.get().checkCurrentDevice()) {
			ZalreNex.get().getUpnp().SetAVTransportURI(url, metaData);
		}
	}

	/**
	 * 设置当前媒体URI、播放位置
	 * 
	 * @param url
	 *            URI
	 * @param position
	 *            位置
	 */
	public static void setUri(String url, int position, String metaData) {
		// Each step checks the current device on its own, so the seek is sent right after the URI
		// request without waiting for OnSetAVTransportURI.
		setUri(url, metaData);
		seek(position);
	}

	public static void setUri(String url, int position) {
		setUri(url, position, null);
	}

	public static void setUri(String url) {
		setUri(url, 0, null);
	}

	public static void setVolume(int volume) {
		if (ZalreNex.get().checkCurrentDevice()) {
			ZalreNex.get().getUpnp().SetVolume(volume);
		}
	}

	public static void setMute(boolean value) {
		if (ZalreNex.get().checkCurrentDevice()) {
			if (value) {
				ZalreNex.get().getUpnp().SetMute();
			} else {
				ZalreNex.get().getUpnp().SetUnMute();
			}
		}
	}

	public static void seek(int ms) {
		if (ZalreNex.get().checkCurrentDevice()) {
			ZalreNex.get().getUpnp().Seek(ms);
		}
	}

	public static void keyboard(int code) {
		// Sends the code as decimal text; for example, 13 becomes "13".
		keyboard("" + code);
	}

	public static void keyboard(String code) {
		if (ZalreNex.get().checkCurrentDevice()) {
			ZalreNex.get().getUpnp().Keyborad(code);
		}
	}


	/**
	 * Returns nothing; the volume arrives later in OnActionFinish as GetVolume and is passed on by
	 * onVolumeChange.
	 */
	public static void getVolume() {
		if (ZalreNex.get().checkCurrentDevice()) {
			ZalreNex.get().getUpnp().GetVolume();
		}
	}

	/**
	 * Unlike the playback commands, browsing does not require checkCurrentDevice to succeed; items
	 * from the latest browse are read back with getMostRecentBrowserCount and
	 * getMostRecentBrowserItem.
	 */
	public static void browser(String objectId, int filter) {
		ZalreNex.get().getUpnp().Browser(objectId, filter);
	}

	public static void browserSync(String objectId) {
		ZalreNex.get().getUpnp().BrowserSync(objectId);
	}

	public static int getMostRecentBrowserCount() {
		return ZalreNex.get().getUpnp().GetMostRecentBrowserCount();
	}

	public static void getMostRecentBrowserItem(int index, ContentItem vItem) {
		ZalreNex.get().getUpnp().GetMostRecentBrowserItem(index, vItem);
	}

	private static final int UpdateThread = 5;

	/**
	 * True while polling is active; OnGetPosition schedules the next poll only when it is set.
	 */
	private static boolean bUpdateThread = false;
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdateThread:// 获取播放进度
				// With no usable current device, the poll retries in 2000 ms instead of asking for
				// the position.
				if (ZalreNex.get().checkCurrentDevice() == false) {
					handler.sendEmptyMessageDelayed(UpdateThread, 2000);
					break;
				}
				// Drops any queued poll so only one is outstanding; OnGetPosition schedules the
				// next one after the reply arrives.
				handler.removeMessages(UpdateThread);
				ZalreNex.get().getUpnp().GetPosition();

				break;
			default:
				break;
			}
		};
	};

	/**
	 * Starts polling at once: clears queued polls, posts one with no delay, sets the flag, and
	 * asks for transport info. The loop then runs poll, GetPosition reply, 2000 ms wait, poll.
	 */
	public static void startUpdateThread() {
		handler.removeMessages(UpdateThread);
		handler.sendEmptyMessageDelayed(UpdateThread, 0);
		bUpdateThread = true;
		ZalreNex.get().getUpnp().GetTransportInfo();
	}

	/**
	 * Stops the loop: queued polls are removed and, with the flag cleared, a late OnGetPosition
	 * reply no longer schedules another.
	 */
	public static void pauseUpdateThread() {
		handler.removeMessages(UpdateThread);
		bUpdateThread = false;
	}

	// ////////////////////////////////////////////////////
	// 监听器 ////////////////////////////////////////////
	// ////////////////////////////////////////////////////

	private static CopyOnWriteArrayList<UPnPMediaControllerListener> mediaControllerListener = new CopyOnWriteArrayList<UPnPMediaControllerListener>();

	public static void onVolumeChange(String id, int volume) {
		for (UPnPMediaControllerListener l : mediaControllerListener) {
			l.OnVolumeChange(volume);
		}
	}

	public static void onDurationChange(String id, int duration) {
		for (UPnPMediaControllerListener l : mediaControllerListener) {
			l.onDurationChange(duration);
		}
	}

	public static void onPositionChange(String id, int position, int duration) {
		for (UPnPMediaControllerListener l : mediaControllerListener) {
			l.onPositionChange(position, duration);
		}

		if (ZalreNex.get().getEventListener() != null) {
			ZalreNex.get().getEventListener().onPosition(position,
					duration);
		}
	}

	public static void OnGetTransportState(String transportState) {
		Log.d(tag, "onGetTransportState- transportState:" + transportState);
		for (UPnPMediaControllerListener l : mediaControllerListener) {
			l.onTransportStateChange(transportState);
		}
	}

	private static void onTransportStateChange(String id, String transportState) {
		Log.d(tag, "id:" + id + ", transportState:" + transportState);
		for (UPnPMediaControllerListener l : mediaControllerListener) {
			l.onTransportStateChange(transportState);
		}
	}

	/**
	 * Dispatch loops need no lock because the list is copy-on-write; the lock here makes
	 * contains-then-add atomic, so each listener is registered once.
	 */
	public static void addListener(UPnPMediaControllerListener upnpListener) {
		synchronized (mediaControllerListener) {
			if (!mediaControllerListener.contains(upnpListener)) {
				mediaControllerListener.add(upnpListener);
			}
		}
	}

	public static void removeListener(UPnPMediaControllerListener upnpListener) {
		synchronized (mediaControllerListener) {
			if (mediaControllerListener.contains(upnpListener)) {
				mediaControllerListener.remove(upnpListener);
			}
		}
	}

	/**
	 * 事件回调
	 * 
	 * @param sync
	 *            是否为同步
	 */
	private static void OnBrowserResult(boolean sync) {
		Log.d(tag, "OnBrowserResult sync:" + sync);
		for (UPnPMediaControllerListener l : mediaControllerListener) {
			l.OnBrowserResult(sync);
		}
	}

	private static ConcurrentHashMap<String, AsyncTask<Integer, Void, Integer>> checkConnectionExes = new ConcurrentHashMap<String, AsyncTask<Integer, Void, Integer>>();

	/**
	 * Convenience form whose task restarts the stack and shows a toast when the reply carries a
	 * nonzero result.
	 */
	public static void checkConnection(Context context) {
		checkConnection(new ConnectionCheckTask(context));
	}

	public static void checkConnection(AsyncTask<Integer, Void, Integer> task) {
		// The request key is the current time in ms as text. If a pending check already holds that
		// key, the next free millisecond is used; for example, two checks at time 1000 get keys
		// "1000" and "1001". The key is sent as userData, which OnCheckConnection parses back into
		// a time and uses to find the task.
		Date date = new Date();
		long time = date.getTime();

		// Without a current device nothing is stored or sent, so the task never runs.
		if (ZalreNex.get().checkCurrentDevice()) {
			// 同一毫秒内的检查用下一个空闲的时间作为键
			while (checkConnectionExes.putIfAbsent("" + time, task) != null) {
				time++;
			}
			ZalreNex.get().getUpnp().CheckConnection("" + time);
		}
	}

	private static void OnCheckConnection(final int result, String userData) {
		if (userData != null) {
			Date date = new Date();
			// userData must be a decimal long, as produced by checkConnection; non-numeric text
			// throws NumberFormatException before the task lookup. The logged value is the
			// round-trip time; for example, key 1000 answered at 1250 logs 250.
			Long refDate = Long.parseLong(userData);
			long time = date.getTime() - refDate;
			Log.d("DMControl", "OnCheckConnection time:" + time);

			final AsyncTask<Integer, Void, Integer> task = checkConnectionExes
					.get(userData);
			if (task != null) {
				// execute is posted to the handler's thread rather than called on the reporting
				// thread; the map entry is removed right away so the key can be reused.
				handler.post(new Runnable() {

					@Override
					public void run() {
						task.execute(result);
					}
				});

				checkConnectionExes.remove(userData);
			}
		}
	}

	// ///////////////////////////////////////////////////
	// UPnPMediaController,用于处理DLNA各种返回值/////////////
	// ///////////////////////////////////////////////////

	// 设备的添加和删除
	public static void onRenderDeviceAdd(String desc, String uuid,
			String ip) {
		try {
			// The added event fires even when add ignored the device as a duplicate ID, and it
			// passes the new object.
			Device device = new Device(uuid, desc, ip);
			UPnPDeviceManager.add(device);
			UPnPDeviceManager.fireDeviceAddedEvent(device);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void onRenderDeviceRemove(String uuid) {
		try {
			// Looked up before removal so the removed event still has the Device object; unknown
			// IDs fire nothing.
			Device device = UPnPDeviceManager.getDevice(uuid);
			UPnPDeviceManager.remove(uuid);
			if (device != null) {
				UPnPDeviceManager.fireDeviceRemovedEvent(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 设备的添加和删除
	public static void onMSDeviceAdd(String desc, String uuid) {
		try {
			// Media servers are built without an IP, and their add and remove events use the same
			// channels as renderers.
			MediaServerDevice device = new MediaServerDevice(uuid, desc, null);
			UPnPDeviceManager.addMediaServer(device);
			UPnPDeviceManager.fireDeviceAddedEvent(device);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onMSDeviceRemove(String uuid) {
		try {
			MediaServerDevice device = UPnPDeviceManager.getMediaServer(uuid);
			UPnPDeviceManager.removeMediaServer(uuid);
			if (device != null) {
				UPnPDeviceManager.fireDeviceRemovedEvent(device);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置媒体URI完成回调
	 * 
	 * @param ret
	 */
	public static void OnSetAVTransportURI(int ret) {
		for (UPnPMediaControllerListener l : mediaControllerListener) {
			l.OnSetAVTransportURI(ret);
		}
	}

	/**
	 * 动作执行完成回调
	 * 
	 * @param actionName
	 *            执行动作名称
	 * @param result
	 *            返回的返回值
	 */
	public static void OnActionFinish(String actionName, int result, long data) {
		// Dispatches on the action name case-insensitively, and unmatched names are ignored.
		// GetMute and GetVolume report data (narrowed to int) rather than result, and GetVolume
		// goes through onVolumeChange.
		if (actionName.equalsIgnoreCase("play")) {
			for (UPnPMediaControllerListener l : mediaControllerListener) {
				l.OnPlay(result);
			}
		} else if (actionName.equalsIgnoreCase("pause")) {
			for (UPnPMediaControllerListener l : mediaControllerListener) {
				l.OnPause(result);
			}
		} else if (actionName.equalsIgnoreCase("stop")) {
			for (UPnPMediaControllerListener l : mediaControllerListener) {
				l.OnStop(result);
			}
		} else if (actionName.equalsIgnoreCase("GetMute")) {
			for (UPnPMediaControllerListener l : mediaControllerListener) {
				l.OnGetMute((int) data);
			}
		} else if (actionName.equalsIgnoreCase("SetMute")) {
			for (UPnPMediaControllerListener l : mediaControllerListener) {
				l.OnSetMute(result);
			}
		} else if (actionName.equalsIgnoreCase("GetVolume")) {
			onVolumeChange(UPnPDeviceManager.getCurrentDevice(), (int) data);
		} else if (actionName.equalsIgnoreCase("SetVolume")) {
			for (UPnPMediaControllerListener l : mediaControllerListener) {
				l.OnSetVolume(result);
			}
		} else if (actionName.equalsIgnoreCase("Seek")) {
			for (UPnPMediaControllerListener l : mediaControllerListener) {
				l.OnSeek(result);
			}
		}
	}

	/**
	 * 获得当前播放进度完成回调
	 * 
	 * @param relTime
	 *            位置
	 * @param absTime
	 * @param duration
	 *            全长
	 */
	public static void OnGetPosition(long relTime, long absTime,
			long duration) {
		// Times are narrowed from long to int and absTime is dropped; while bUpdateThread is set,
		// the next poll is queued 2000 ms after this reply.
		onPositionChange(UPnPDeviceManager.getCurrentDevice(), (int) relTime,
				(int) duration);

		if (bUpdateThread) {
			handler.sendEmptyMessageDelayed(UpdateThread, 2000);
		}
	}

	/**
	 * 通知媒体变化
	 * 
	 * @param currentUri
	 * @param currentUriMetaData
	 */
	public static void OnGetRemoteSceneInfo(String currentUri, String currentUriMetaData) {
		if (ZalreNex.get().getEventListener() != null) {
			ZalreNex.get().getEventListener().onGetRemoteSceneInfo(currentUri, currentUriMetaData);
		}
	}

	/**
	 * 变量状态改变回调
	 * 
	 * @param name
	 *            变量名称
	 * @param value
	 *            变量值
	 */
	public static void OnStateVariablesChanged(String name, String value) {
		// A null name or value returns before any listener, including the global one, is told.
		if (name == null || value == null)
			return;

		if (name.equalsIgnoreCase("TransportState")) {
			onTransportStateChange(UPnPDeviceManager.getCurrentDevice(), value);
		} else if (name.equalsIgnoreCase("CurrentTrackDuration")
				|| name.equalsIgnoreCase("CurrentMediaDuration")) {
			// Duration text is converted by DLNAUtil.getTime before it is passed on.
			int ms = DLNAUtil.getTime(value);
			Log.d(name, value);
			onDurationChange(UPnPDeviceManager.getCurrentDevice(), ms);
		} else if (name.equalsIgnoreCase("Volume")) {
			// Non-numeric volume text makes parseInt throw NumberFormatException, so the global
			// listener below is not reached.
			onVolumeChange(UPnPDeviceManager.getCurrentDevice(),
					Integer.parseInt(value));
		}

		// Every non-null variable reaches the global listener, whether or not it matched a case
		// above.
		if (ZalreNex.get().getEventListener() != null) {
			ZalreNex.get().getEventListener().OnStateVariable(name, value);
		}
	}

}
