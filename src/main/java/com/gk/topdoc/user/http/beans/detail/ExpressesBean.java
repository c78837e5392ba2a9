/*
 * A courier entry with a numeric id and a name starting empty.
 */
package com.gk.topdoc.user.http.beans.detail;

public class ExpressesBean {
	public int id;
	public String name = "";
}
