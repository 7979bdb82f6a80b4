/*
 * A single process-wide object that starts and stops a UPnP stack, passes remote keys, strings and
 * play commands to the current renderer through UPnPMediaController, and forwards device lookups
 * to UPnPDeviceManager. The enable flags set through the setters decide which roles (controller,
 * server, renderer) initializeDLNA adds before starting the stack, so they must be set before that
 * call. The isRunning flag is set from the start result and, together with a current-device check,
 * gates the remote-send methods. It can also run an embedded FTP server with an anonymous user
 * whose home is external storage.
 */
package com.zalrenex;

import android.os.Environment;
import android.util.Log;

import com.zalrenex.impl.UPnP;
import com.zalrenex.impl.UPnPDeviceManager;
import com.zalrenex.impl.UPnPMediaController;
import com.zalrenex.impl.UPnPMediaRender;
import com.zalrenex.impl.UPnPMediaRenderListenerHandlerWapper;
import com.zalrenex.interfaces.UPnPMediaRenderListener;
import com.zalrenex.model.Device;
import com.zalrenex.util.DLNAUtil;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.util.UUID;

public class ZalreNex {
	/**
	 * Created eagerly; the private constructor means get() is the only way to reach it.
	 */
	private static ZalreNex instance = new ZalreNex();
    private final String TAG = "UPnPInstance";
    private UPnP upnp;
    private OnEventListener eventListener;
    private boolean isEnableFtpServer;
    private boolean isEnableDmc;
    private boolean isEnableDmr;
    private boolean isEnableDms;
    private boolean isAddDmc;
    private boolean isAddDmr;
    private boolean isAddDms;
    private String dmrName;
    /**
     * True only after upnp.start() returned 0; cleared by unInitializeDLNA.
     */
    private boolean isRunning = false;

	public static ZalreNex get() {
		return instance;
	}

	private ZalreNex() {
	}

	public void initialize() {
	}

	public void unInitialize() {
	
	}

	public boolean initializeDLNA() {
		// The controller role is turned on at every call, so a DMC is added even after
		// setEnableDmc(false).
		setEnableDmc(true);
		
		// While running, the setup is skipped and true is returned, so roles enabled after the
		// first start are not added until a stop and restart.
		if (!isRunning) {
			upnp = new UPnP();
					
			if (isEnableDmc()) {
				upnp.addDmc();
				isAddDmc = true;
			}
			if (isEnableDms()) {
				String friendlyName = DLNAUtil.getModelName();
				upnp.addDms(friendlyName);
				isAddDms = true;
			}
			if (isEnableDmr()) {
				String friendlyName = dmrName;
				if(dmrName == null) {
					friendlyName = DLNAUtil.getModelName();
					if(DLNAUtil.getLocalIpAddress() != null) {
						friendlyName += "(";
						friendlyName += DLNAUtil.getLocalIpAddress();
						friendlyName += ")";
					}
				}
				
				// A fresh random UUID is used on each start, so the renderer gets a new device
				// identity after every restart.
				upnp.addDmr(friendlyName,UUID.randomUUID().toString());
				isAddDmr = true;
			}
	
			// A return of 0 means success; any other value leaves isRunning false.
			int ret = upnp.start();	
			if(ret == 0) {
				isRunning = true;		
			} else {
				isRunning = false;
			}
		}

		return isRunning;
	}
	
	
	/**
	 * Enables the renderer role; initializeDLNA adds the controller role as well.
	 */
	public boolean initializeDLNATV() {
		setEnableDmr(true);
		
		return initializeDLNA();
	}
	
	public void unInitializeDLNA() {
		// Detaches the wrapped render listener before stopping the stack, so no further render
		// callbacks reach it.
		if (mediaRenderListener != null)
			UPnPMediaRender.removeListener(mediaRenderListener);		
		mediaRenderListener = null;
		
		// Expects upnp to have been created earlier by initializeDLNA or getUpnp.
		upnp.stop();
		
		isRunning = false;
	}	
	
	public void unInitializeDLNATV() {
		unInitializeDLNA();
	}	
	
	public int setMode(int mode) {
		return 0;
	}
	
	public int getMode() {
		return 0;
	}
	
	public void setParameter(String key, String value) {
		getUpnp().SetStateVariable(key, value);
	}
	
	public void getParameter(String key, String value) {
		
	}	
					
    public void searchDevice() {
		// A stop followed by a start restarts the stack to run discovery again; the start result
		// is ignored and isRunning is left as it was.
		getUpnp().stop();
		getUpnp().start();
	}

	public static String getCurrentDevice() {
		return UPnPDeviceManager.getCurrentDevice();
	}
	
	public static void setCurrentDevice(String deviceId) {
		UPnPDeviceManager.setCurrentDevice(deviceId);		
	}

	public static int getDeviceCount() {
		return UPnPDeviceManager.getDeviceCount();
	}

	public static Device getDevice(String deviceId) {
		return UPnPDeviceManager.getDevice(deviceId);
	}

	public static synchronized Device getDeviceByIndex(int index) {
		return UPnPDeviceManager.getDeviceByIndex(index);
	}		
	
	public int sendRemoteKey(int key) {
		// Returns -1 without sending unless the stack is running and both a current device and a
		// current renderer are set; otherwise 0.
		if (!checkCurrentDevice())
			return -1;
		UPnPMediaController.keyboard(key);
		return 0;
	}
	
	public int sendRemoteString(String key) {
		if (!checkCurrentDevice())
			return -1;
		UPnPMediaController.keyboard(key);
		return 0;
	}
	
	public int getRemoteSceneInfo() {
		return ZalreNex.get().getUpnp().GetRemoteSceneInfo();
	}
	
	public int sendRemotePlay(String CurrentURI, String MetaUrl) {
		if (!checkCurrentDevice())
			return -1;
		
		UPnPMediaController.setUri(CurrentURI, MetaUrl);
		return 0;
	}
	
	public void play() {
		UPnPMediaController.start();
	}

	public void pause() {
		UPnPMediaController.pause();
	}

	public void stop() {
		UPnPMediaController.stop();
	}	
	
	public void seek(int pos) {
		UPnPMediaController.seek(pos);
	}
	
	public void getPlaybackPosition() {
		ZalreNex.get().getUpnp().GetPosition();
	}
	
	public void setEventListener(OnEventListener listener) {
		eventListener = listener;
	}	
	
	private UPnPMediaRenderListener mediaRenderListener;
	public void setMediaRenderListener(UPnPMediaRenderListener listener) {
		if (mediaRenderListener != null)
			UPnPMediaRender.removeListener(mediaRenderListener);
		// The wrapper, not the caller's listener, is kept so that the same object can be removed
		// later; any previously set listener is removed first.
		mediaRenderListener = new UPnPMediaRenderListenerHandlerWapper(listener);
		UPnPMediaRender.addListener(mediaRenderListener);
	}
	
	public void notifyPositionChange(int position) {
		UPnPMediaRender.notifyPositionChange(position);
	}
	
	public void notifyDurationChange(int position) {
		UPnPMediaRender.notifyDurationChange(position);
	}
	
	public void notifyVolumeChange(int volume) {
		UPnPMediaRender.notifyVolumeChange(volume);
	}	
	
	private FtpServer ftpServer;

	public void startFtpServer() {
		// Does nothing unless enabled through setEnableFtpServer; a server that is already running
		// is stopped first, so repeated calls restart it.
		if (!isEnableFtpServer)
			return;
		// 如果已经开启ftp服务，先停止
		if (ftpServer != null) {
			ftpServer.stop();
			ftpServer = null;
		}
		try {
			FtpServerFactory serverFactory = new FtpServerFactory();
			ListenerFactory listenerFactory = new ListenerFactory();
			// The server listens on port 2121 with one user named "anonymous" rooted at external
			// storage; FTP errors are only logged.
			listenerFactory.setPort(2121);
			serverFactory.addListener("default", listenerFactory.createListener());
			BaseUser user = new BaseUser();
			user.setName("anonymous");
			user.setHomeDirectory(Environment.getExternalStorageDirectory().getPath());
			serverFactory.getUserManager().save(user);
			ftpServer = serverFactory.createServer();
			ftpServer.start();
		} catch (FtpException e) {
			Log.e(TAG, "startFtpServer", e);
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	public boolean checkCurrentDevice() {
		// All four conditions must hold; this is the gate used by the send methods.
		return isRunning && UPnPDeviceManager.getCurrentDevice() != null && upnp != null && upnp.GetCurrentDmr() != null;
	}
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public UPnP getUpnp() {
		// Lazily creates a UPnP object when none exists; initializeDLNA replaces it with a new one
		// when it starts the stack.
		if(upnp == null) {
			upnp = new UPnP();
		}
		return upnp;
	}

	public void setUpnp(UPnP upnp) {
		this.upnp = upnp;
	}

	public boolean isEnableDmc() {
		return isEnableDmc;
	}

	public void setEnableDmc(boolean isEnableDmc) {
		this.isEnableDmc = isEnableDmc;
	}

	public boolean isEnableDmr() {
		return isEnableDmr;
	}

	public void setEnableDmr(boolean isEnableDmr) {
		this.isEnableDmr = isEnableDmr;
	}
	
	public void setEnableDmr(boolean isEnableDmr,String dmrName) {
		this.isEnableDmr = isEnableDmr;
		this.dmrName = dmrName;
	}

	public boolean isEnableDms() {
		return isEnableDms;
	}

	public void setEnableDms(boolean isEnableDms) {
		this.isEnableDms = isEnableDms;
	}

	public boolean isEnableFtpServer() {
		return isEnableFtpServer;
	}

	public void setEnableFtpServer(boolean isEnableFtpServer) {
		this.isEnableFtpServer = isEnableFtpServer;
	}

	public OnEventListener getEventListener() {
		return eventListener;
	}		
}
