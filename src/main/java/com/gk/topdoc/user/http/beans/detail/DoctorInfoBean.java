/*
 * Detailed doctor profile. It redeclares id, name, headpic and other DoctorBean fields, which
 * hides the parent's copies, so code holding a DoctorBean reference reads the parent fields, not
 * these. It adds prices, scores, counts and a string list.
 */
package com.gk.topdoc.user.http.beans.detail;

import java.util.ArrayList;

public class DoctorInfoBean extends DoctorBean {
	public int id;
	public String name;
	public String headpic;
	public String diseasename;
	public String title;
	public String department;
	public String hospitalname;
	public String specialty;
	public double phoneprice;
	public int phonescore;
	public int phonecount;
	public String experience;
	public double onlineprice;
	public int onlinescore;
	public int onlinecount;
	public int talklength;
	public int comcount;
	public boolean onlineallow;
	public boolean phoneallow;

	public ArrayList<String> list = new ArrayList<String>();
}
