/*
 * Courier-list response; expresses starts as an empty ArrayList rather than null.
 */
package com.gk.topdoc.user.http.beans;

import com.gk.topdoc.user.http.beans.detail.ExpressesBean;

import java.util.ArrayList;
import java.util.List;

public class GetexpressesResultBean extends BaseBean {
	public List<ExpressesBean> expresses = new ArrayList<ExpressesBean>();
}
