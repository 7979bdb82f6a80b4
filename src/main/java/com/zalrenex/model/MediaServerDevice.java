/*
 * A Device subtype that adds no fields or behavior.
 */
package com.zalrenex.model;

public class MediaServerDevice extends Device {
	public MediaServerDevice(String id, String name, String ip) {
		super(id, name, ip);
	}
}
