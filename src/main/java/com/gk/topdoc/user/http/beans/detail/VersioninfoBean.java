/*
 * Version info; versioncode is a string that AboutActivity parses as an int before comparing it.
 */
package com.gk.topdoc.user.http.beans.detail;

public class VersioninfoBean {
	public String versionname = "";
	public String versioncode = "";
	
	public String msg = "";
	public String url = "";
	public String size = "";
}
