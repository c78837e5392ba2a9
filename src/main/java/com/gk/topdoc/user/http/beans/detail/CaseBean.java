/*
 * One entry of a case list; its text fields start empty rather than null, and phonetime and
 * creationtime are long values.
 */
package com.gk.topdoc.user.http.beans.detail;

public class CaseBean {

	public int id;

	public int docid;
	public String docname = "";
	public String doctitle = "";

	public int status;
	public long phonetime;
	public long creationtime;

	public int autocloseday;

	public int comment;

	public String tip = "";
}
