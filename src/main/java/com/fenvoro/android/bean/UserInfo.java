/*
 * Read-only wearer record with getters only. The int fields default to 0, so a reply that lacks
 * them reads as unset, and the strings stay null until filled by reflection.
 */
package com.fenvoro.android.bean;

/**
 * The wearer's details. Zero age, height or weight means unset.
 */
public class UserInfo {
	/**
	 * 姓名
	 */
	private String Name;
	/**
	 * 性别
	 */
	private String Sex;
	/**
	 * 年龄
	 */
	private int Age;
	/**
	 * 身高
	 */
	private int Height;
	/**
	 * 体重
	 */
	private int Weight;
	/**
	 * 手表号码
	 */
	private String Phone;

	public String getName() {
		return Name;
	}

	public String getSex() {
		return Sex;
	}

	public int getAge() {
		return Age;
	}

	public int getHeight() {
		return Height;
	}

	public int getWeight() {
		return Weight;
	}

	public String getPhone() {
		return Phone;
	}
}
