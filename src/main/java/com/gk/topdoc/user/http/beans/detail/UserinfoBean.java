/*
 * Personal info in which birthday is a primitive long, unlike the nullable Long in UserBean.
 */
package com.gk.topdoc.user.http.beans.detail;

public class UserinfoBean {
	public String account = "";
	public String phonenum;
	public int gender;
	public long birthday;
	public String portraiturl;
}
