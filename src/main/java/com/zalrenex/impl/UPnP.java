/*
 * Wraps the native DLNA library in a Java object. Loading the class loads the library, each
 * instance creates a native handle, and the public methods forward to native functions and return
 * their integer status. Only the lifecycle and device-registration calls pass the handle;
 * playback, volume, browsing and current-device calls are static natives that take no handle. The
 * local HTTP server is the exception: it runs in Java as a NanoHTTPD serving external storage.
 */
package com.zalrenex.impl;

import android.content.Context;
import android.os.Environment;

import com.zalrenex.model.ContentItem;
import com.zalrenex.util.NanoHTTPD;

import java.io.File;
import java.io.IOException;

public class UPnP {
	static {
		// Runs once when the class is first used, so every native method below is bound before any
		// instance or static call reaches it.
		System.loadLibrary("dlna-jni");
	}

	/**
	 * Opaque native handle returned by _init when an instance is constructed; start, stop and the
	 * add methods pass it back to the native layer.
	 */
	private final long cSelf = _init();

	private static native long _init();

	private static native int _start(long cSelf);

	private static native int _stop(long cSelf);

	private static native int _addDmc(long cSelf);

	private static native int _addDms(long cSelf, String friendlyName);

	private static native int _addDmr(long cSelf, String friendlyName, String uuid);

	private static native int _refresh(long cSelf);

	private static native int _SetStateVariable(String name, String value);

	private static native int _DMCStart();

	private static native int _DMCStop();

	private static native int _DMCPause();

	private static native int _SetAVTransportURI(String url, String metadata);

	private static native int _Seek(long position);

	private static native int _Keyboard(String code);

	public static native int _StartHttpServer();

	private static native int _SetMute();

	private static native int _SetUnMute();

	private static native int _GetMute();

	private static native int _GetVolume();

	private static native int _SetVolume(int Volume);

	private static native int _GetPosition();

	private static native int _GetRemoteSceneInfo();

	private static native int _GetTransportInfo();

	private static native void _SetCurrentDms(String identifierString);

	private static native String _GetCurrentDms();

	private static native int _SetCurrentDmr(String identifierString);

	private static native String _GetCurrentDmr();

	private static native int _Browser(String objectId, int filter);

	private static native int _BrowserSync(String objectId);

	private static native int _GetMostRecentBrowserCount();

	private static native int _GetMostRecentBrowserItem(int index,
			ContentItem vItem);

	private static native int _CheckConnection(String userData);

	public static native int _SetContext(Context context);

	public int start() {
		return _start(cSelf);
	}

	public int stop() {
		return _stop(cSelf);
	}

	public int addDmc() {
		return _addDmc(cSelf);
	}

	public int addDms(String friendlyName) {
		return _addDms(cSelf, friendlyName);
	}

	public int addDmr(String friendlyName, String uuid) {
		return _addDmr(cSelf, friendlyName, uuid);
	}

	/**
	 * Returns 0 without calling the native layer; a full restart goes through
	 * UPnPMediaController.Refresh, which calls stop and start instead.
	 */
	public int refresh() {
		return 0;
	}

	public int SetStateVariable(String name, String value) {
		return _SetStateVariable(name, value);
	}

	public int DMCStart() {
		return _DMCStart();
	}

	public int DMCStop() {
		return _DMCStop();
	}

	public int DMCPause() {
		return _DMCPause();
	}

	public int SetAVTransportURI(String url, String metadata) {
		return _SetAVTransportURI(url, metadata);
	}

	/**
	 * seek动作
	 * 
	 * @param position
	 *            动作执行之后的进度
	 * @return
	 */
	public int Seek(long position) {
		return _Seek(position);
	}

	/**
	 * 键盘输入
	 * 
	 * @param code
	 * @return
	 */
	public int Keyborad(String code) {
		return _Keyboard(code);
	}

	/**
	 * Starts the Java NanoHTTPD server rather than the native _StartHttpServer; returns 0 when a
	 * server was created and -1 otherwise.
	 */
	public int StartHttpServer() {
		return startHttpd();
	}

	/**
	 * 静音动作
	 * 
	 * @return
	 */
	public int SetMute() {
		return _SetMute();
	}

	/**
	 * 取消静音动作
	 * 
	 * @return
	 */
	public int SetUnMute() {
		return _SetUnMute();
	}

	/**
	 * 检测设备是否处于静音状态
	 * 
	 * @return
	 */
	public int GetMute() {
		return _GetMute();
	}

	/**
	 * 获得音量
	 * 
	 * @return
	 */
	public int GetVolume() {
		return _GetVolume();
	}

	/**
	 * 设置音量
	 * 
	 * @param Volume
	 * @return
	 */
	public int SetVolume(int Volume) {
		return _SetVolume(Volume);
	}

	/**
	 * 获得当前进度
	 * 
	 * @return
	 */
	public int GetPosition() {
		return _GetPosition();
	}

	/**
	 * 获得媒体当前状态
	 * 
	 * @return
	 */
	public int GetRemoteSceneInfo() {
		return _GetRemoteSceneInfo();
	}

	/**
	 * 获取可用媒体状态
	 * 
	 * @return
	 */
	public int GetTransportInfo() {
		return _GetTransportInfo();
	}

	/**
	 * 浏览资源
	 * 
	 * @param objectId
	 *            上层目录id
	 * @param filter
	 * @return
	 */
	public int Browser(String objectId, int filter) {
		return _Browser(objectId, filter);
	}

	/**
	 * 同步浏览媒体资源，该方法阻塞返回结果
	 * 
	 * @param objectId
	 * @return
	 */
	public int BrowserSync(String objectId) {
		return _BrowserSync(objectId);
	}

	/**
	 * 获取最近一次浏览资源的条目个数
	 * 
	 * @return
	 */
	public int GetMostRecentBrowserCount() {
		return _GetMostRecentBrowserCount();
	}

	/**
	 * 通过浏览资源条目个数，浏览媒体单条目内容
	 * 
	 * @param index
	 * @param vItem
	 */
	public void GetMostRecentBrowserItem(int index, ContentItem vItem) {
		// vItem is handed to the native call for the item at index; the native return value is not
		// passed back to the caller.
		_GetMostRecentBrowserItem(index, vItem);
	}

	/**
	 * 将对应资源存储到底层
	 * 
	 * @param identifierString
	 */
	public void SetCurrentDms(String identifierString) {
		_SetCurrentDms(identifierString);
	}

	/**
	 * 获取当前对应的媒体资源序列号
	 * 
	 * @return
	 */
	public String GetCurrentDms() {
		return _GetCurrentDms();
	}

	/**
	 * 将UUID 对应的服务器资源存储到底层
	 * 
	 * @param identifierString
	 */
	public void SetCurrentDmr(String identifierString) {
		_SetCurrentDmr(identifierString);
	}

	/**
	 * 获取当前媒体服务器UUID
	 * 
	 * @return string
	 */
	public String GetCurrentDmr() {
		return _GetCurrentDmr();
	}

	/**
	 * 判断当前连接
	 * 
	 * @param userData
	 * @return
	 */
	public int CheckConnection(String userData) {
		return _CheckConnection(userData);
	}

	/**
	 * Current HTTP server, or null when none has been started or the last start failed; written by
	 * the starter thread and read after join.
	 */
	private NanoHTTPD nanoHTTPD;

	/**
	 * Blocking restart of the file server: stops any existing instance, creates a new one on a
	 * helper thread, waits for it, and reports 0 or -1 depending on whether the field ended up
	 * non-null.
	 */
	private int startHttpd() {
		// 如果已经开启httpd
		if (nanoHTTPD != null) {
			// The old server is stopped and the field cleared before a new one is created on the
			// same port.
			synchronized (nanoHTTPD) {
				nanoHTTPD.stop();
				nanoHTTPD = null;
			}
		}
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				int port = 8080;
				try {
					// 只提供媒体库所在的外部存储
					File wwwRoot = Environment.getExternalStorageDirectory();

					nanoHTTPD = new NanoHTTPD(port, wwwRoot);

				} catch (IOException exception) {
					// A failed start is only logged; the field stays null, so startHttpd returns
					// -1.
					exception.printStackTrace();
				}
			}
		});
		starter.start();
		try {
			// join makes the call synchronous, so the result below is read after the starter
			// thread finishes; if the wait is interrupted, the result reflects whatever the field
			// holds at that moment.
			starter.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return nanoHTTPD != null ? 0 : -1;
	}
}
