/*
 * Callback base class with an empty body for every event, so a subclass overrides only the device,
 * URI, key, state-variable or position events it cares about.
 */
package com.zalrenex;

import com.zalrenex.model.Device;

public class OnEventListener {
	public void onDeviceRemoved(Device dev){}
	public void onDeviceAdded(Device dev){}
	public void onGetRemoteSceneInfo(String CurrentURI,String CurrentURIMetaData){}
	public void onURISet(String CurrentURI,String CurrentURIMetaData){}
	public void onKeyPressed(int keyCode,String CurrentURI){}
	public void OnStateVariable(String name,String value){}
	public void onPosition(int currTime,int duration){}
}
