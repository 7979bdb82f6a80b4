/*
 * Plain holder of a device's id, name and ip, set in the constructor.
 */
package com.zalrenex.model;

public class Device {
	public String id;
	public String name;
	public String ip;

	public Device(String id, String name, String ip) {
		this.id = id;
		this.name = name;
		this.ip = ip;
	}
}
