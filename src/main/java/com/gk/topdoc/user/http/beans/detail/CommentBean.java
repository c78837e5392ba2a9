/*
 * A comment record that also carries the inherited errorcode and errormsg; comtime is held as
 * text.
 */
package com.gk.topdoc.user.http.beans.detail;

import com.gk.topdoc.user.http.beans.BaseBean;

public class CommentBean  extends BaseBean{
	public int id;// int
	public String comperson;// String
	public String comcontent;
	public String comtime;
	public int comscore;
}
