package com.gk.topdoc.user.http.beans;

/**
 * A parsed list reply (doctors, comments): status "0" on success, the server message on failure,
 * and the items as an array (null until set).
 */
public class JsonData<T> {

	private String status;
	/**
	 * Starts empty, so getMessage returns null only if null is set.
	 */
	private String message = "";
	private T[] t;

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T[] getT() {
		return t;
	}

	public void setT(T[] t) {
		this.t = t;
	}
}
