package com.gk.topdoc.user.http.beans.detail;

import java.io.Serializable;

/**
 * One chat item of an online consultation. itemType: 1 text, 2 image, 3 voice; ownerType 1 is the
 * user, anything else the doctor. content is the text, a server file name, or a local path for
 * items sent from this device.
 */
public class ConsultDetailItemBean implements Serializable {
	/**
	 * Kept at 1; changing it makes items serialized earlier fail to read back.
	 */
	private static final long serialVersionUID = 1L;
	public int id;
	public String content = "";
	public String creationtime = "";
	public int itemType;
	public int ownerType;
	/** 语音长度(秒) */
	public long voiceLength;
}
