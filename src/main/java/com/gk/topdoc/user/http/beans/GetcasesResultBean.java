/*
 * Case-list response; case_list starts as an empty ArrayList rather than null.
 */
package com.gk.topdoc.user.http.beans;

import com.gk.topdoc.user.http.beans.detail.CaseBean;

import java.util.ArrayList;
import java.util.List;

public class GetcasesResultBean extends BaseBean {

	public List<CaseBean> case_list = new ArrayList<CaseBean>();

}
