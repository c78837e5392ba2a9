/*
 * Consult-detail response holding a list of detail items and one case bean, both created empty up
 * front, so readers see no null until a setter or a direct write replaces them. The getters and
 * setters just read and write the public fields.
 */
package com.gk.topdoc.user.http.beans;

import com.gk.topdoc.user.http.beans.detail.ConsultCaseBean;
import com.gk.topdoc.user.http.beans.detail.ConsultDetailItemBean;

import java.util.ArrayList;
import java.util.List;

public class GetConsultDetailResultBean extends BaseBean {

	public List<ConsultDetailItemBean> list = new ArrayList<ConsultDetailItemBean>();

	public ConsultCaseBean caseBean = new ConsultCaseBean();

	public List<ConsultDetailItemBean> getList() {
		return list;
	}

	public void setList(List<ConsultDetailItemBean> list) {
		this.list = list;
	}

	public ConsultCaseBean getCaseBean() {
		return caseBean;
	}

	public void setCaseBean(ConsultCaseBean caseBean) {
		this.caseBean = caseBean;
	}

	
	
}
