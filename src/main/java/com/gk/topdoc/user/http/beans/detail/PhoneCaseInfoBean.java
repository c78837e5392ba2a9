/*
 * Full record of a phone case: patient, doctor, illness and request, attached paths, status,
 * payment and call times, courier tracking, comment, arbitration, outcome and talk length. Times
 * are long values while phoneprice is a string; strings start empty and paths starts as an empty
 * list.
 */
package com.gk.topdoc.user.http.beans.detail;

import java.util.ArrayList;
import java.util.List;

public class PhoneCaseInfoBean {
	public int id;

	public String name = "";
	public String phonenum = "";
	public int age;
	public int gender;

	public int docid;
	public String docname = "";
	public String title = "";
	public String department = "";

	public String illness = "";

	public String request = "";
	public String phoneprice = "";
	public List<String> paths = new ArrayList<String>();
	public int status;
	public int comment;
	public long creationtime;
	public long paytime;
	public long phonetime;
	public int hascourier;
	public String couriername = "";
	public String trackingno = "";
	public long opexpresstime;

	public int comscore;
	public String comcontent = "";
	public long comtime;

	public long arbitrationtime;
	public String arbitrationreason = "";
	public long dealingtime;
	public String dealingresult = "";
	public long finishtime;

	public int talklength;

}
