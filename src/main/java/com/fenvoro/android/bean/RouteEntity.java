/*
 * Read-only route record with getters only. Nothing here parses the strings: callers must split
 * Location and Coordinates themselves, in the formats noted on those fields. Every value stays
 * null unless filled by reflection.
 */
package com.fenvoro.android.bean;

/**
 * One recorded route. All values are kept as the service sends them.
 */
public class RouteEntity {
	/**
	 * 开始时间
	 */
	private String StartTime;
	/**
	 * 结束时间
	 */
	private String EndTime;
	/**
	 * 用时
	 */
	private String ElapsedTime;
	/**
	 * 起点和终点，"origin:end"
	 */
	private String Location;
	/**
	 * 轨迹点，"1:lng,lat;2:lng,lat;..."
	 */
	private String Coordinates;

	public String getStartTime() {
		return StartTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public String getElapsedTime() {
		return ElapsedTime;
	}

	public String getLocation() {
		return Location;
	}

	public String getCoordinates() {
		return Coordinates;
	}
}
