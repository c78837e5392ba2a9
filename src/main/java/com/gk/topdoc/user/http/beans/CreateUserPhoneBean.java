/*
 * Response that adds a single int id to the inherited status fields.
 */
package com.gk.topdoc.user.http.beans;

public class CreateUserPhoneBean extends BaseBean {
	public int id;
}
