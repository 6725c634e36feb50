/*
 * Read-only alarm message with getters only. ID stays 0 and AlarmStr stays null unless they are
 * filled by reflection.
 */
package com.fenvoro.android.bean;

/**
 * One alarm message as the service sends it.
 */
public class MessageEntity {
	/**
	 * 编号
	 */
	private int ID;
	/**
	 * 报警内容
	 */
	private String AlarmStr;

	public int getID() {
		return ID;
	}

	public String getAlarmStr() {
		return AlarmStr;
	}
}
