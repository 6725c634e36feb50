/*
 * Safe zone record with a getter and setter for each field, so it can be filled and then edited.
 * The strings are stored unparsed and unchecked, so any range or format check is the caller's job.
 */
package com.fenvoro.android.bean;

/**
 * The watch's safe zone.
 */
public class SafezoneEntity {
	/**
	 * 圆心和半径，"lat,lng,radius"
	 */
	private String Efname;
	/**
	 * 报警类型，"1".."3"
	 */
	private String Eptype;
	/**
	 * 多边形顶点，"lat,lng;lat,lng;..."
	 */
	private String Loandlastr;

	public String getEfname() {
		return Efname;
	}

	public void setEfname(String efname) {
		Efname = efname;
	}

	public String getEptype() {
		return Eptype;
	}

	public void setEptype(String eptype) {
		Eptype = eptype;
	}

	public String getLoandlastr() {
		return Loandlastr;
	}

	public void setLoandlastr(String loandlastr) {
		Loandlastr = loandlastr;
	}
}
