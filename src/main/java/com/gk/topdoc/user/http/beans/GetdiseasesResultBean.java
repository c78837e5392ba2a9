/*
 * Disease-list response; list starts as an empty ArrayList rather than null.
 */
package com.gk.topdoc.user.http.beans;

import com.gk.topdoc.user.http.beans.detail.DiseasesBean;

import java.util.ArrayList;
import java.util.List;

public class GetdiseasesResultBean extends BaseBean {
	public List<DiseasesBean> list = new ArrayList<DiseasesBean>();
}
