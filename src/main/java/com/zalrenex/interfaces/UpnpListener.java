/*
 * Notified as each Device is added or removed.
 */
package com.zalrenex.interfaces;

import com.zalrenex.model.Device;

public interface UpnpListener {
	void onDeviceAdded(Device device);

	void onDeviceRemoved(Device device);
}
