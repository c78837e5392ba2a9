/*
 * Consult-case summary with doctor fields, status, unread count, auto-close days, comment,
 * arbitration and dealing details. Unlike PhoneCaseInfoBean, its time fields are strings and
 * comment is a boolean; every string starts empty.
 */
package com.gk.topdoc.user.http.beans.detail;

import com.gk.topdoc.user.http.beans.BaseBean;

public class ConsultCaseBean extends BaseBean {
	public int id;

	public int docid;
	public String docname = "";
	public String doctitle = "";
	public String docheadpic = "";

	public int status;
	public int unreadcount;

	public int autocloseday;

	public boolean comment = false;
	public int comscore;
	public String comcontent = "";
	
	public String comtime = "";
	
	public String arbitrationtime = "";
	
	public String finishtime = "";

	public String arbitrationreason = "";
	
	public String dealingtime = "";
	
	public String dealingresult = "";
	
	public String createtime = "";
	
	public String contentFirst = "";
}
