/*
 * Holds one position report of a terminal: an id, the terminal number, the fix and online times, a
 * status string, two longitude/latitude pairs and an address text. Each field has a plain getter
 * and setter, and nothing is checked.
 */
package com.fenvoro.android.bean;

public class LocationEntity {
	/**
	 * 编号
	 */
	private int Id;
	/**
	 * 终端号码
	 */
	private String Tsn;
	/**
	 * 定位时刻
	 */
	private String GPSTime;
	/**
	 * Like the other time fields, this is kept as the text it was given; no format is parsed or
	 * checked here.
	 */
	private String OnlineTime;
	/**
	 * 终端状态位
	 */
	private String Status;
	/**
	 * 经度
	 */
	private double GLo;
	/**
	 * 纬度
	 */
	private double GLa;
	/**
	 * 经度
	 */
	private double Lo;
	/**
	 * 纬度
	 */
	private double La;
	/**
	 * 具体地址
	 */
	private String GeoInfo;

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getTsn() {
		return Tsn;
	}

	public void setTsn(String tsn) {
		Tsn = tsn;
	}

	public String getGPSTime() {
		return GPSTime;
	}

	public void setGPSTime(String gPSTime) {
		GPSTime = gPSTime;
	}

	public String getOnlineTime() {
		return OnlineTime;
	}

	public void setOnlineTime(String time) {
		OnlineTime = time;
	}

	public String getStatus() {
		return Status;
	}

	public void setStatus(String status) {
		Status = status;
	}

	/**
	 * GLo/GLa and Lo/La are two separate pairs stored side by side; this class never converts one
	 * into the other.
	 */
	public double getGLo() {
		return GLo;
	}

	public void setGLo(double gLo) {
		GLo = gLo;
	}

	public double getGLa() {
		return GLa;
	}

	public void setGLa(double gLa) {
		GLa = gLa;
	}

	public double getLo() {
		return Lo;
	}

	public void setLo(double lo) {
		Lo = lo;
	}

	public double getLa() {
		return La;
	}

	public void setLa(double la) {
		La = la;
	}

	public String getGeoInfo() {
		return GeoInfo;
	}

	public void setGeoInfo(String geoInfo) {
		GeoInfo = geoInfo;
	}
}
