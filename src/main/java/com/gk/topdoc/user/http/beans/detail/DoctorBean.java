/*
 * Doctor summary that is Serializable through BaseBean and itself, with a fixed serialVersionUID.
 * Only headpic gets a default string; name, title and the rest stay null until set, and both allow
 * flags start false.
 */
package com.gk.topdoc.user.http.beans.detail;

import com.gk.topdoc.user.http.beans.BaseBean;

import java.io.Serializable;

public class DoctorBean extends BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String name;
	public String headpic = "";
	public int diseaseid;
	public String diseasename;
	public String title;
	public String department;
	public String hospitalname;

	public boolean onlineallow = false;
	public boolean phoneallow = false;
	public long lastcasetime;
}
