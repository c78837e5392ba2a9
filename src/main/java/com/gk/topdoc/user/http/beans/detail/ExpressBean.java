/*
 * Sender details for a shipment; all four strings stay null until set.
 */
package com.gk.topdoc.user.http.beans.detail;

import com.gk.topdoc.user.http.beans.BaseBean;

import java.io.Serializable;

public class ExpressBean extends BaseBean implements Serializable {
	public String sendName;
	public String sendAddr;
	public String sendPhone;
	public String sendZip;

}
