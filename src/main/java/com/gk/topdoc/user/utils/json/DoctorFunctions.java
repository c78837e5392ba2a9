package com.gk.topdoc.user.utils.json;

import com.gk.topdoc.user.http.beans.detail.DoctorBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts the "doctors" array of a doctor-list reply. onlineallow and phoneallow are ints where
 * nonzero means allowed, as in the doctor detail reply.
 */
public class DoctorFunctions {

	public static DoctorBean[] getDoctor(JSONArray doctors) throws JSONException {
		// Same length and order as the array. An entry that is not an object throws JSONException.
		DoctorBean[] docs = new DoctorBean[doctors.length()];
		for (int i = 0; i < doctors.length(); i++) {
			JSONObject o = doctors.getJSONObject(i);
			DoctorBean bean = new DoctorBean();
			// A missing field falls back to 0, "" or false instead of failing the whole list.
			bean.id = o.optInt("id", 0);
			bean.name = o.optString("name", "");
			bean.headpic = o.optString("headpic", "");
			bean.diseaseid = o.optInt("diseaseid", 0);
			bean.diseasename = o.optString("diseasename", "");
			bean.title = o.optString("title", "");
			bean.department = o.optString("department", "");
			bean.hospitalname = o.optString("hospitalname", "");
			bean.onlineallow = o.optInt("onlineallow", 0) != 0;
			bean.phoneallow = o.optInt("phoneallow", 0) != 0;
			bean.lastcasetime = o.optLong("lastcasetime", 0);
			docs[i] = bean;
		}
		return docs;
	}
}
