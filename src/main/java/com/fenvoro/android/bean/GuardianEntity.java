/*
 * Read-only guardian record. It has getters only, so its fields stay null unless something fills
 * them by reflection.
 */
package com.fenvoro.android.bean;

/**
 * One guardian: name and phone number.
 */
public class GuardianEntity {
	/**
	 * 姓名
	 */
	private String Name;
	/**
	 * 电话
	 */
	private String Phone;

	public String getName() {
		return Name;
	}

	public String getPhone() {
		return Phone;
	}
}
