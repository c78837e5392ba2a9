/*
 * Response with only the inherited errorcode and errormsg, no payload of its own.
 */
package com.gk.topdoc.user.http.beans;

public class CancelexpressResultBean extends BaseBean {
	
}
