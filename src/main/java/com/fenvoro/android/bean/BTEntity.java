/*
 * Mutable holder for one device. BTAdapter reads the public fields directly, so setting status and
 * refreshing the list updates that row.
 */
package com.fenvoro.android.bean;

/**
 * One Bluetooth device row: the status text is replaced as the connection changes.
 */
public class BTEntity {
	public String name;
	public String address;
	public String status;

	public BTEntity(String name, String address, String status) {
		this.name = name;
		this.address = address;
		this.status = status;
	}
}
