/*
 * Shared status fields; errorcode starts at -1, and AboutActivity treats only 0 as success.
 */
package com.gk.topdoc.user.http.beans;

import java.io.Serializable;

public class BaseBean implements Serializable {
	public int errorcode = -1;
	public String errormsg = "";

}
