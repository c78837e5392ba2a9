/*
 * Personal-info response whose user info field has no initial value, so it stays null until set.
 */
package com.gk.topdoc.user.http.beans;

import com.gk.topdoc.user.http.beans.detail.UserinfoBean;

public class GetpersonalinfoResultBean extends BaseBean {
	public UserinfoBean mUserinfoBean;
}
