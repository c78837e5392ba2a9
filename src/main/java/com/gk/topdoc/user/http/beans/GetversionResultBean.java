/*
 * Version response; mVersioninfoBean stays null until set, and AboutActivity reads it when
 * errorcode is 0.
 */
package com.gk.topdoc.user.http.beans;

import com.gk.topdoc.user.http.beans.detail.VersioninfoBean;

public class GetversionResultBean extends BaseBean {
	public VersioninfoBean mVersioninfoBean;
}
