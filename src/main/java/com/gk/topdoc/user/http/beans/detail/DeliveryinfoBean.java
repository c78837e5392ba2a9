/*
 * Delivery contact with name, address, phone and zip, each starting as an empty string.
 */
package com.gk.topdoc.user.http.beans.detail;

public class DeliveryinfoBean {
	public String name = "";
	public String address = "";
	public String phone = "";
	public String zip = "";
}
