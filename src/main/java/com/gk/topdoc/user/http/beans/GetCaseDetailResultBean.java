/*
 * Case-detail response pairing phone case info with delivery info; both are created up front, so
 * neither is null unless replaced.
 */
package com.gk.topdoc.user.http.beans;

import com.gk.topdoc.user.http.beans.detail.DeliveryinfoBean;
import com.gk.topdoc.user.http.beans.detail.PhoneCaseInfoBean;

public class GetCaseDetailResultBean extends BaseBean {
	public PhoneCaseInfoBean mPhoneCaseInfoBean = new PhoneCaseInfoBean();

	public DeliveryinfoBean mDeliveryinfoBean = new DeliveryinfoBean();

}
