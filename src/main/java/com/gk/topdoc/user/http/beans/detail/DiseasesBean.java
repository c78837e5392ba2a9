/*
 * A disease entry with a numeric id, and name and icon starting empty.
 */
package com.gk.topdoc.user.http.beans.detail;

public class DiseasesBean {
	public int id;
	public String name = "";
	public String icon = "";
}
