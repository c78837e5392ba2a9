/*
 * Logged-in user record with a token and nested system info. SystemInfoBean is an inner, not
 * static, class, so each instance needs an enclosing UserBean; birthday is a nullable Long.
 */
package com.gk.topdoc.user.http.beans.detail;

import com.gk.topdoc.user.http.beans.BaseBean;

public class UserBean extends BaseBean {
	public int id;
	public String account;
	public String phonenum;
	public int gender;
	public Long birthday;
	public boolean hasactivecase;
	public String portraiturl;
	public String token = "";
	public SystemInfoBean system = new SystemInfoBean();

	public class SystemInfoBean extends BaseBean {
		public String phone400;
	}
}
