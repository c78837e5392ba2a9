/*
 * Converts JSON reply strings from the server into result beans, lists or key/value maps for the
 * rest of the app. Each parser builds a top-level JSONObject, reads "errorcode" and, when present,
 * "errormsg" from its nested "result" object, and then copies whichever payload fields that reply
 * carries. The parsers built on get* accessors inside a broad catch stop at the first missing
 * required key and return whatever was filled before it. The parsers built on opt* accessors
 * branch on errorcode 0 and fill in defaults instead. Timestamps are epoch milliseconds, formatted
 * as "yyyy-MM-dd HH:mm" by a SimpleDateFormat created inside each call, so the class keeps no
 * shared state and needs no call order.
 */
package com.gk.topdoc.user.utils;

import android.text.TextUtils;

import com.gk.topdoc.user.app.GKApp;
import com.gk.topdoc.user.http.beans.BaseBean;
import com.gk.topdoc.user.http.beans.CancelexpressResultBean;
import com.gk.topdoc.user.http.beans.CreateUserPhoneBean;
import com.gk.topdoc.user.http.beans.EditexpressResultBean;
import com.gk.topdoc.user.http.beans.GetCaseDetailResultBean;
import com.gk.topdoc.user.http.beans.GetConsultDetailResultBean;
import com.gk.topdoc.user.http.beans.GetcasesResultBean;
import com.gk.topdoc.user.http.beans.GetdiseasesResultBean;
import com.gk.topdoc.user.http.beans.GetexpressesResultBean;
import com.gk.topdoc.user.http.beans.GetpersonalinfoResultBean;
import com.gk.topdoc.user.http.beans.GetversionResultBean;
import com.gk.topdoc.user.http.beans.JsonData;
import com.gk.topdoc.user.http.beans.detail.CaseBean;
import com.gk.topdoc.user.http.beans.detail.CommentBean;
import com.gk.topdoc.user.http.beans.detail.ConsultCaseBean;
import com.gk.topdoc.user.http.beans.detail.ConsultDetailItemBean;
import com.gk.topdoc.user.http.beans.detail.DeliveryinfoBean;
import com.gk.topdoc.user.http.beans.detail.DiseasesBean;
import com.gk.topdoc.user.http.beans.detail.DoctorBean;
import com.gk.topdoc.user.http.beans.detail.DoctorInfoBean;
import com.gk.topdoc.user.http.beans.detail.ExpressBean;
import com.gk.topdoc.user.http.beans.detail.ExpressesBean;
import com.gk.topdoc.user.http.beans.detail.PhoneCaseInfoBean;
import com.gk.topdoc.user.http.beans.detail.UserBean;
import com.gk.topdoc.user.http.beans.detail.UserinfoBean;
import com.gk.topdoc.user.http.beans.detail.VersioninfoBean;
import com.gk.topdoc.user.utils.json.DoctorFunctions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parsers, and none of them throw to the caller. On malformed input each one
 * returns either a default-filled object, an empty map or null, depending on the method.
 */
public class JsonParseUtil {

	/**
	 * errorcode is required. The "versioninfo" block is optional and lives beside "result" at the
	 * top level, not inside it.
	 */
	public static GetversionResultBean getversion(String result) {
		GetversionResultBean bean = new GetversionResultBean();
		VersioninfoBean info = new VersioninfoBean();
		try {
			JSONObject jsonObject = new JSONObject(result);
			// If "result" is missing or is not an object, the cast or the get throws. The catch
			// below then returns a bean that still holds its constructor defaults.
			JSONObject json = (JSONObject) jsonObject.get("result");
			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}
			if (jsonObject.has("versioninfo")) {
				JSONObject info_obj = (JSONObject) jsonObject.get("versioninfo");
				info.versionname = info_obj.getString("versionname");
				info.versioncode = info_obj.getString("versioncode");
				info.msg = info_obj.getString("msg");
				info.url = info_obj.getString("url");
				info.size = info_obj.getString("size");
				// This assignment runs only after all five version keys were read. A reply that
				// lacks any one of them leaves mVersioninfoBean unset instead of attaching a
				// half-filled info bean.
				bean.mVersioninfoBean = info;
			}

		} catch (Exception e) {

		}
		return bean;
	}

	/**
	 * Parses the list of phone cases. case_list is attached only after every entry parses, so one
	 * entry with a missing required key drops the whole list while errorcode and errormsg stay
	 * set.
	 */
	public static GetcasesResultBean getcases(String result) {
		GetcasesResultBean bean = new GetcasesResultBean();
		List<CaseBean> case_list = new ArrayList<CaseBean>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");
			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}
			// A reply with no "cases" key returns here with case_list never assigned, not as an
			// empty list.
			if(!jsonObject.has("cases"))
			{
				return bean;
			}
			JSONArray array = (JSONArray) jsonObject.get("cases");
			int len = array.length();
			CaseBean mCaseBean;
			JSONObject j;
			for (int i = 0; i < len; i++) {
				mCaseBean = new CaseBean();
				// opt returns null for a non-object slot, so the getInt below throws and the whole
				// list is abandoned.
				j = (JSONObject) array.opt(i);
				mCaseBean.id = j.getInt("id");
				mCaseBean.docid = j.getInt("docid");
				mCaseBean.docname = j.getString("docname");
				mCaseBean.doctitle = j.getString("doctitle");
				mCaseBean.status = j.getInt("status");
				mCaseBean.tip = j.getString("tip");
				mCaseBean.creationtime = j.getLong("creationtime");
				mCaseBean.phonetime = j.getLong("phonetime");
				mCaseBean.comment = j.getInt("comment");
				// -1 marks a case without an auto-close day. getConsultList uses 0 for the same
				// absence, so callers that compare against -1 only work with this parser's beans.
				if(j.has("autocloseday"))
				{
					mCaseBean.autocloseday = j.getInt("autocloseday");
				}else
				{
					mCaseBean.autocloseday = -1;
				}
				case_list.add(mCaseBean);
			}
			bean.case_list = case_list;
		} catch (Exception e) {

		}
		return bean;
	}

	/**
	 * "id" is read from the top level of the reply, not from "result". If it is missing, errorcode
	 * and errormsg are already set and id keeps its default.
	 */
	public static CreateUserPhoneBean createUserPhone(String result) {
		CreateUserPhoneBean bean = new CreateUserPhoneBean();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");

			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}
			bean.id = jsonObject.getInt("id");

		} catch (Exception e) {

		}
		return bean;
	}
	/**
	 * The case and delivery beans are attached after the try block, so the caller always receives
	 * non-null sub-beans. They can be partly filled, because a missing required key stops the
	 * reads in the order written here and every field read after it keeps its default.
	 */
	public static GetCaseDetailResultBean getCaseDetail(String result) {
		GetCaseDetailResultBean bean = new GetCaseDetailResultBean();
		PhoneCaseInfoBean mPhoneCaseInfoBean = new PhoneCaseInfoBean();
		DeliveryinfoBean  mDeliveryinfoBean = new DeliveryinfoBean();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");
			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}

			// "case" is required. Without it nothing below runs and both sub-beans come back
			// empty.
			JSONObject json_case = (JSONObject) jsonObject.get("case");
			//dealingresult
			mPhoneCaseInfoBean.dealingresult = json_case.getString("dealingresult");
			//status
			mPhoneCaseInfoBean.status = json_case.getInt("status");
			//dealingtime
			mPhoneCaseInfoBean.dealingtime = json_case.getLong("dealingtime");
			//docname
			mPhoneCaseInfoBean.docname = json_case.getString("docname");
			//phoneprice
			mPhoneCaseInfoBean.phoneprice = json_case.getString("phoneprice");
			//creationtime
			mPhoneCaseInfoBean.creationtime = json_case.getLong("creationtime");
			//paytime
			mPhoneCaseInfoBean.paytime = json_case.getLong("paytime");
			//finishtime
			mPhoneCaseInfoBean.finishtime = json_case.getLong("finishtime");
			//id
			mPhoneCaseInfoBean.id = json_case.getInt("id");
			//docid
			mPhoneCaseInfoBean.docid = json_case.getInt("docid");
			//hascourier
			mPhoneCaseInfoBean.hascourier = json_case.getInt("hascourier");
			// Courier fields are read only when hascourier is exactly 1. For any other value they
			// stay at their defaults even if the reply carries them.
			if (mPhoneCaseInfoBean.hascourier == 1) {
				if (json_case.has("couriername")) {
					mPhoneCaseInfoBean.couriername = json_case.getString("couriername");
				}
				if (json_case.has("trackingno")) {
					//trackingno
					mPhoneCaseInfoBean.trackingno = json_case.getString("trackingno");
				}
				if (json_case.has("opexpresstime")) {
					//opexpresstime
					mPhoneCaseInfoBean.opexpresstime  = json_case.getLong("opexpresstime");
				}

			}
			//title
			mPhoneCaseInfoBean.title = json_case.getString("title");
			//department
			mPhoneCaseInfoBean.department = json_case.getString("department");
			//illness
			mPhoneCaseInfoBean.illness = json_case.getString("illness");
			//name
			mPhoneCaseInfoBean.name = json_case.getString("name");
			//age
			mPhoneCaseInfoBean.age = json_case.getInt("age");
			//request
			mPhoneCaseInfoBean.request ="".equals(json_case.optString("request"))||json_case.optString("request")==null?"无":json_case.optString("request");
			//phonetime
			mPhoneCaseInfoBean.phonetime = json_case.getLong("phonetime");
			//gender
			mPhoneCaseInfoBean.gender = json_case.getInt("gender");
			//comment
			mPhoneCaseInfoBean.comment = json_case.getInt("comment");
			// The presence of comcontent gates all three comment fields. If comcontent is present
			// but comscore or comtime is not, getInt or getLong throws, and phonenum and
			// everything after it are never read.
			if (json_case.has("comcontent")) {
				//comcontent
				mPhoneCaseInfoBean.comcontent = json_case.getString("comcontent");
				//comscore
				mPhoneCaseInfoBean.comscore = json_case.getInt("comscore");
				//comtime
				mPhoneCaseInfoBean.comtime = json_case.getLong("comtime");
			}
			//phonenum
			mPhoneCaseInfoBean.phonenum = json_case.getString("phonenum");
			//arbitrationtime
			mPhoneCaseInfoBean.arbitrationtime = json_case.getLong("arbitrationtime");
			// arbitrationreason is optional, but arbitrationtime just above is required and throws
			// when absent.
			if (json_case.has("arbitrationreason")) {
				//arbitrationreason
				mPhoneCaseInfoBean.arbitrationreason = json_case.getString("arbitrationreason");
			}
			// optJSONArray returns null when "images" holds something other than an array. In that
			// case arr.length() throws, and talklength and deliveryinfo are skipped.
			if (json_case.has("images")) {
				//paths
				JSONArray arr = json_case.optJSONArray("images");
				List<String> paths = new ArrayList<>();
				for (int i = 0; i < arr.length(); i++) {
					paths.add(arr.optString(i));
				}
				mPhoneCaseInfoBean.paths = paths;
			}
			//talklength,通话时长
			mPhoneCaseInfoBean.talklength = json_case.getInt("talklength");
			// deliveryinfo is optional. Without it the delivery bean stays as the empty instance
			// created above. Its four keys are all required once the block is present.
			if (jsonObject.has("deliveryinfo")) {
				JSONObject json_deliveryinfo = (JSONObject) jsonObject.get("deliveryinfo");
				//zip	,邮编
				mDeliveryinfoBean.zip = json_deliveryinfo.getString("zip");
				//phone	手机
				mDeliveryinfoBean.phone = json_deliveryinfo.getString("phone");
				//name,收货人
				mDeliveryinfoBean.name = json_deliveryinfo.getString("name");
				//address	地址
				mDeliveryinfoBean.address = json_deliveryinfo.getString("address");
			}
		} catch (Exception e) {

		}
		bean.mPhoneCaseInfoBean = mPhoneCaseInfoBean;
		bean.mDeliveryinfoBean = mDeliveryinfoBean;
		return bean;
	}


	/**
	 * A reply without "expresses" yields an empty list, not null, because the list is assigned
	 * after the if. A failing entry skips that assignment entirely.
	 */
	public static GetexpressesResultBean getexpresses(String result) {
		GetexpressesResultBean bean = new GetexpressesResultBean();
		List<ExpressesBean> expresses = new ArrayList<ExpressesBean>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");
			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}

			if (jsonObject.has("expresses")) {
				JSONArray array = jsonObject.getJSONArray("expresses");
				int len = array.length();
				for (int i = 0; i < len; i++) {
					ExpressesBean express = new ExpressesBean();
					JSONObject j = (JSONObject) array.opt(i);
					express.id = j.getInt("id");
					express.name = j.getString("name");
					expresses.add(express);
				}
			}
			bean.expresses = expresses;
		} catch (Exception e) {

		}
		return bean;
	}
	public static GetpersonalinfoResultBean getpersonalinfo(String result) {
		GetpersonalinfoResultBean bean = new GetpersonalinfoResultBean();
		UserinfoBean mUserinfoBean = new UserinfoBean();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");
			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}
			if (jsonObject.has("userinfo")) {
				JSONObject obj = jsonObject.getJSONObject("userinfo");
				//account
				mUserinfoBean.account = obj.getString("account");
				//gender
				mUserinfoBean.gender = obj.getInt("gender");
				//birthday
				mUserinfoBean.birthday = obj.getLong("birthday");
				//phonenum
				mUserinfoBean.phonenum = obj.getString("phonenum");
				//portraiturl
				mUserinfoBean.portraiturl = obj.getString("portraiturl");
			}
			bean.mUserinfoBean = mUserinfoBean;

		} catch (Exception e) {

		}
		return bean;
	}

	/**
	 * Reads only the result header, with the same steps as baseParse but typed as the reply object
	 * for cancelling a delivery.
	 */
	public static CancelexpressResultBean cancelexpress(String result) {
		CancelexpressResultBean bean = new CancelexpressResultBean();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");
			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}
		} catch (Exception e) {

		}
		return bean;
	}

	/**
	 * Reads only the result header, like cancelexpress and baseParse, typed for the edit-delivery
	 * reply.
	 */
	public static EditexpressResultBean editexpress(String result) {
		EditexpressResultBean bean = new EditexpressResultBean();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");
			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}
		} catch (Exception e) {

		}
		return bean;
	}

	/**
	 * Generic header reader for replies whose payload the caller does not need. A parse failure
	 * leaves errorcode at its BaseBean default.
	 */
	public static BaseBean baseParse(String result) {
		BaseBean bean = new BaseBean();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");
			bean.errorcode = json.getInt("errorcode");
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}
		} catch (Exception e) {

		}
		return bean;
	}

	/**
	 * The disease list is parsed only when errorcode is 0. Other codes keep just the header. JSON
	 * failures are logged through printStackTrace rather than swallowed silently.
	 */
	public static GetdiseasesResultBean getDisList(String result){
		GetdiseasesResultBean bean = new GetdiseasesResultBean();
        List<DiseasesBean> list = new ArrayList<>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject json = (JSONObject) jsonObject.get("result");
			int errorcode = json.getInt("errorcode");
			bean.errorcode = errorcode;
			if (json.has("errormsg")) {
				bean.errormsg = json.getString("errormsg");
			}
            if(errorcode == 0){
                // "diseases" is required on success, and getJSONArray throws without it. The list
                // is attached only after every entry has a name and an icon, while a missing id
                // falls back to 0.
                JSONArray diseases = jsonObject.getJSONArray("diseases");
                int length = diseases.length();
                for(int i=0;i<length;i++){
                    DiseasesBean dis = new DiseasesBean();

					JSONObject j = (JSONObject) diseases.opt(i);
					dis.id = j.optInt("id");
					dis.name = j.getString("name");
					dis.icon = j.getString("icon");

                    list.add(dis);
                }
                bean.list = list;
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}



        return bean;
	}

    /**
     * Fills a UserBean from a login-style reply. A missing errorcode reads as -1 and takes the
     * failure branch.
     */
    public static UserBean getUserBean(String result){
        UserBean bean = new UserBean();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                JSONObject userInfo = jsonObject.optJSONObject("userinfo");
                // A reply without userinfo leaves every field at its fallback.
                if (userInfo == null) userInfo = new JSONObject();
                bean.account = userInfo.optString("account");
                // A user without an id gets 0 and a missing token gets "". The other string fields
                // fall back to optString's "", and hasactivecase falls back to false.
                bean.id = userInfo.optInt("id", 0);
                bean.birthday = userInfo.optLong("birthday");
                bean.gender = userInfo.optInt("gender");
                bean.hasactivecase = userInfo.optBoolean("hasactivecase");
                bean.phonenum = userInfo.optString("phonenum");
                bean.portraiturl = userInfo.optString("portraiturl");
                bean.token = userInfo.optString("token", "");
                // Set explicitly because the success path never copies errorcode from the reply.
                bean.errorcode = 0;
                // phone400 falls back to "" when absent, with or without systeminfo.
                JSONObject sys = jsonObject.optJSONObject("systeminfo");
                bean.system.phone400 = sys == null ? "" : sys.optString("phone400", "");
            }else{
                // The result object is fetched again for each field. errormsg falls back to ""
                // when absent.
                bean.errorcode = jsonObject.optJSONObject("result").optInt("errorcode");
                bean.errormsg = jsonObject.optJSONObject("result").optString("errormsg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * Returns null for null or empty input, so callers must check for null before anything else.
     * Otherwise it returns a JsonData whose status is set only on success, as the string form of
     * the code ("0").
     */
    public static JsonData<DoctorBean> getDocList(String result) {
        JsonData<DoctorBean> data = null;
        if(!TextUtils.isEmpty(result)){
            data = new JsonData<>();
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optJSONObject("result").optInt("errorcode",-1);
                if(code == 0){
                    data.setStatus(""+code);
                    data.setMessage("");

                    // "doctors" is required on success. Without it the exception is logged, and
                    // data keeps status "0" and message "" but no item array.
                    JSONArray jsonArray = jsonObject.getJSONArray("doctors");

                    data.setT(DoctorFunctions.getDoctor(jsonArray));
                }else{
                    // On failure only the message is set, and status stays unset.
                    data.setMessage(jsonObject.optJSONObject("result").optString("errormsg", ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Returns null for null or empty input. Otherwise it returns a DoctorInfoBean whose errormsg
     * is "" on success or the server's message on failure.
     */
    public static DoctorInfoBean getDocDetail(String result){
        DoctorInfoBean data = null;
        if(!TextUtils.isEmpty(result)){
            data = new DoctorInfoBean();

            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
                if(code == 0){
                    data.errormsg = "";
                    JSONObject sonObj = jsonObject.getJSONObject("docinfo");
                    data.experience = sonObj.optString("experience","");
                    data.specialty = sonObj.optString("specialty","");
                    // Any non-zero onlineallow or phoneallow value counts as allowed. A missing
                    // key counts as not allowed.
                    data.onlineallow = sonObj.optInt("onlineallow",0) == 0 ? false : true;
                    data.phoneallow = sonObj.optInt("phoneallow",0) == 0 ? false : true;
                    data.name = sonObj.optString("name", "");
                    data.title = sonObj.optString("title", "");
                    data.headpic = sonObj.optString("headpic", "");
                    data.hospitalname = sonObj.optString("hospitalname", "");
                    data.department = sonObj.optString("department", "");
                    data.comcount = sonObj.optInt("comcount",0);
                    data.onlinescore = sonObj.optInt("onlinescore",0);
                    data.phonescore = sonObj.optInt("phonescore",0);
                    data.onlinecount = sonObj.optInt("onlinecount",0);
                    data.phonecount = sonObj.optInt("phonecount",0);
                    // Prices are read as doubles with 0 as the fallback, so a price sent as a
                    // numeric string is still coerced by optDouble.
                    data.onlineprice = sonObj.optDouble("onlineprice",0d);
                    data.phoneprice = sonObj.optDouble("phoneprice",0d);
                    data.talklength = sonObj.optInt("talklength",0);
                    data.id = sonObj.optInt("id",0);
                    // "phonetimes" is required, and getJSONArray throws when it is absent. Every
                    // scalar field above is already filled by then, and only list stays unset.
                    JSONArray times = sonObj.getJSONArray("phonetimes");
                    if(times != null && times.length() > 0){
                        ArrayList<HashMap<String, String>> work = new ArrayList<>();
                        for(int i=0;i<times.length();i++){
                            JSONObject o = times.getJSONObject(i);
                            HashMap<String, String> item = new HashMap<>();
                            // Each entry is turned into a map with two keys. The weekday number is
                            // looked up in StringUtil.weekdayMap, and the raw times string passes
                            // through StringUtil.parseWeekTime.
                            int weekday = o.optInt("weekday", 0);
                            String dayTimes = o.optString("times");
                            item.put("weekday", StringUtil.weekdayMap.get(weekday));
                            item.put("times", StringUtil.parseWeekTime(dayTimes));
                            work.add(item);
                        }
                        // The list of per-day maps is handed to StringUtil.formatArrayList, and
                        // data.list holds whatever it returns.
                        data.list = StringUtil.formatArrayList(work);
                    }
                }else{
                    data.errormsg = jsonObject.optJSONObject("result").optString("errormsg", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Same null-for-empty-input contract and status/message handling as getDocList, but the items
     * are built here into a CommentBean array.
     */
    public static JsonData<CommentBean> getCommentList(String result) {
        JsonData<CommentBean> data = null;
        if(!TextUtils.isEmpty(result)){
            data = new JsonData<>();
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optJSONObject("result").optInt("errorcode",-1);
                if(code == 0){
                    data.setStatus(""+code);
                    data.setMessage("");

                    JSONArray jsonArray = jsonObject.getJSONArray("comments");
                    // An empty comments array leaves T unset instead of setting a zero-length
                    // array.
                    if(jsonArray != null && jsonArray.length() > 0){
                        int len = jsonArray.length();
                        CommentBean[] comms = new CommentBean[len];
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        for (int i=0;i<len;i++){
                            JSONObject o = jsonArray.getJSONObject(i);
                            CommentBean bean = new CommentBean();
                            bean.id = o.optInt("id",0);
                            bean.comcontent = o.optString("comcontent","");
                            bean.comperson = o.optString("comperson","");
                            bean.comscore = o.optInt("comscore",0);
                            // A comtime of 0 or absent shows "不详". Any other value is formatted as
                            // epoch milliseconds in the device's default time zone. For example,
                            // 60000 gives "1970-01-01 00:01" when that zone is UTC.
                            bean.comtime = o.optLong("comtime",0) == 0 ? "不详" : formatter.format(new Date(o.optLong("comtime",0)));
                            comms[i]=bean;
                        }
                        data.setT(comms);
                    }
                }else{
                    data.setMessage(jsonObject.optJSONObject("result").optString("errormsg", ""));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

    /**
     * Returns a map with "errormsg" and "exist" keys, or an empty map if parsing throws. Callers
     * must handle the keys being missing.
     */
    public static HashMap<String, Object> verifyUsername(String result){
        HashMap<String, Object> resultObj = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");
                // "exist" in the map is true when the server's exist value is 0 or absent, and
                // false for any other value. Both branches compute it the same way.
                resultObj.put("exist", jsonObject.optInt("exist", 0) == 0 ? true : false);
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("exist", jsonObject.optInt("exist", 0) == 0 ? true : false);
            }
        } catch (Exception e) {
        }
        return resultObj;
    }

    /**
     * "success" mirrors errorcode == 0. A missing errorcode reads as -1 and so yields false.
     */
    public static HashMap<String, Object> sendVerifyCode(String result){
        HashMap<String, Object> resultObj = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");
                resultObj.put("success", true);
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {
        }
        return resultObj;
    }

    /**
     * The protocol text is put under "term" only on success, with "" when the reply lacks it.
     */
    public static HashMap<String, Object> getRegProtocol(String result){
        HashMap<String, Object> resultObj = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");
                resultObj.put("term", jsonObject.optString("term", ""));
                resultObj.put("success", true);
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {
        }
        return resultObj;
    }

    /**
     * On success this also flips the application-wide login flag through the GKApp singleton, the
     * one global side effect in this class.
     */
    public static HashMap<String, Object> reg2Server(String result){
        HashMap<String, Object> resultObj = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                // The flag is set before the map entries, so it is already true even if a later
                // put were to fail.
                GKApp.getInstance().setLoginServer(true);
                resultObj.put("errormsg", "");
                resultObj.put("success", true);
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {
        }
        return resultObj;
    }

    /**
     * On success the map also carries the new case's ids, doctor name and doctor picture.
     */
    public static HashMap<String, Object> createOnlineCase(String result){
        HashMap<String, Object> resultObj = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");
                resultObj.put("success", true);
                // optJSONObject gives null when "case" is absent. The next line then throws into
                // the catch, leaving the map with errormsg "" and success true but without any
                // case keys.
                JSONObject subObject = jsonObject.optJSONObject("case");
                resultObj.put("caseid", subObject.optInt("id", 0));
                resultObj.put("doctorid", subObject.optInt("docid",0));
                resultObj.put("doctorname", subObject.optString("docname",""));
                resultObj.put("doctorheadpic", subObject.optString("docheadpic",""));
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {
        }
        return resultObj;
    }

    /**
     * The payment call string is exposed under the single key "alipaycallstring" whichever
     * spelling the server used.
     */
    public static HashMap<String, Object> getAlipayParams(String result){
        HashMap<String, Object> resultObj = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");
                resultObj.put("success", true);
                // The all-lowercase key wins when both are present. With neither key present the
                // map holds only errormsg and success.
                if(jsonObject.has("alipaycallstring")){
                    resultObj.put("alipaycallstring", jsonObject.optString("alipaycallstring", ""));
                }else if(jsonObject.has("alipayCallString")){
                    resultObj.put("alipaycallstring", jsonObject.optString("alipayCallString", ""));
                }
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {
        }
        return resultObj;
    }

	/**
	 * The case bean is attached before the items are parsed. A failing item therefore loses only
	 * the list, while case data and errormsg "" are kept.
	 */
	public static GetConsultDetailResultBean getConsultDetail(String result){
        GetConsultDetailResultBean data = new GetConsultDetailResultBean();
        ConsultCaseBean mcase = new ConsultCaseBean();
        List<ConsultDetailItemBean> list = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                data.errormsg = "";

                // If "case" is absent, caseObj is null and the first opt call throws. The method
                // then returns a bean with errormsg "" but no case and no items.
                JSONObject caseObj = jsonObject.optJSONObject("case");

                mcase.arbitrationreason = caseObj.optString("arbitrationreason","");
                mcase.comcontent = caseObj.optString("comcontent","");
                mcase.dealingresult = caseObj.optString("dealingresult","");
                mcase.docheadpic = caseObj.optString("docheadpic","");
                mcase.docname = caseObj.optString("docname","");
                mcase.docid = caseObj.optInt("docid",0);
                mcase.id = caseObj.optInt("id",0);
                mcase.status = caseObj.optInt("status",0);
                mcase.autocloseday = caseObj.optInt("autocloseday",0);
                // comment is true only for exactly 1. Other values, including 2, count as not
                // commented.
                mcase.comment = caseObj.optInt("comment",0) == 1;

                // Each timestamp is formatted only when it is positive. A zero or absent time
                // leaves that string field at its default.
                if(caseObj.optLong("comtime",0) > 0){
                    mcase.comtime = formatter.format(new Date(caseObj.optLong("comtime",0)));
                }

                if(caseObj.optLong("finishtime",0) > 0){
                    mcase.finishtime = formatter.format(new Date(caseObj.optLong("finishtime",0)));
                }

                if(caseObj.optLong("arbitrationtime",0) > 0){
                    mcase.arbitrationtime = formatter.format(new Date(caseObj.optLong("arbitrationtime",0)));
                }

                if(caseObj.optLong("dealingtime",0) > 0){
                    mcase.dealingtime = formatter.format(new Date(caseObj.optLong("dealingtime",0)));
                }

                mcase.comscore = caseObj.optInt("comscore",0);

                data.setCaseBean(mcase);

                // An absent or empty "items" array leaves the list unset rather than setting it to
                // an empty list.
                JSONArray itemArr = jsonObject.optJSONArray("items");
                if(itemArr != null && itemArr.length() > 0){
                    for (int i=0;i<itemArr.length();i++){
                        ConsultDetailItemBean mBean = new ConsultDetailItemBean();
                        JSONObject sub = itemArr.getJSONObject(i);
                        mBean.id = sub.optInt("id", 0);
                        mBean.content = sub.optString("content", "");
                        if(sub.optLong("creationtime",0) > 0 ){
                            mBean.creationtime = formatter.format(new Date(sub.optLong("creationtime",0)));
                        }
                        mBean.itemType = sub.optInt("itemtype", 0);
                        mBean.ownerType = sub.optInt("ownertype", 0);
                        mBean.voiceLength = sub.optLong("voicelength", 0);
                        list.add(mBean);
                    }
                    data.setList(list);
                }

            }else{
                data.errormsg = jsonObject.optJSONObject("result").optString("errormsg", "");
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Parses only the message items, with the same rules as getConsultDetail. The case bean
     * attached here stays empty, because no "case" block is read.
     */
    public static GetConsultDetailResultBean getConsultAnswer(String result){
        GetConsultDetailResultBean data = new GetConsultDetailResultBean();
        ConsultCaseBean mcase = new ConsultCaseBean();
        List<ConsultDetailItemBean> list = new ArrayList<>();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                data.errormsg = "";

                data.setCaseBean(mcase);

                JSONArray itemArr = jsonObject.optJSONArray("items");
                if(itemArr != null && itemArr.length() > 0){
                    for (int i=0;i<itemArr.length();i++){
                        ConsultDetailItemBean mBean = new ConsultDetailItemBean();
                        JSONObject sub = itemArr.getJSONObject(i);
                        mBean.id = sub.optInt("id", 0);
                        mBean.content = sub.optString("content", "");
                        if(sub.optLong("creationtime",0) > 0 ){
                            mBean.creationtime = formatter.format(new Date(sub.optLong("creationtime",0)));
                        }
                        mBean.itemType = sub.optInt("itemtype", 0);
                        mBean.ownerType = sub.optInt("ownertype", 0);
                        mBean.voiceLength = sub.optLong("voicelength", 0);
                        list.add(mBean);
                    }
                    data.setList(list);
                }

            }else{
                data.errormsg = jsonObject.optJSONObject("result").optString("errormsg", "");
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Returns null when parsing fails or errorcode is non-zero, and an empty list when errorcode
     * is 0 but there are no cases. Callers can use this to tell a failure from an empty inbox.
     */
    public static ArrayList<ConsultCaseBean> getConsultList(String result){
        ArrayList<ConsultCaseBean> list = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                list = new ArrayList<>();
                JSONArray itemArr = jsonObject.optJSONArray("cases");
                if(itemArr != null && itemArr.length() > 0){
                    for (int i=0;i<itemArr.length();i++){
                        ConsultCaseBean mBean = new ConsultCaseBean();
                        JSONObject sub = itemArr.getJSONObject(i);
                        mBean.id = sub.optInt("id", 0);
                        mBean.docid = sub.optInt("docid",0);
                        if(sub.optLong("creationtime",0) > 0){
                            mBean.createtime = formatter.format(new Date(sub.optLong("creationtime",0)));
                        }
                        mBean.doctitle = sub.optString("doctitle","");
                        mBean.docname = sub.optString("docname","");
                        // The list entry's first-content preview comes from the "tip" key.
                        mBean.contentFirst = sub.optString("tip","");
                        mBean.status = sub.optInt("status", 0);
                        mBean.unreadcount = sub.optInt("unreadcount",0);
                        mBean.comment = sub.optInt("comment", 0) == 1;
                        // A missing autocloseday becomes 0 here, unlike the -1 used by getcases.
                        mBean.autocloseday = sub.optInt("autocloseday",0);

                        list.add(mBean);
                    }
                }
            }
        } catch (Exception e) {
        }

        return list;
    }

    /**
     * The raw errorcode is stored first, so it is present even when later parsing fails. The
     * stored value is -1 if the reply has no errorcode.
     */
    public static HashMap<String, Object> sendConsultInfo(String result){
        HashMap<String, Object> resultObj = new HashMap<>();
        ConsultDetailItemBean bean;
        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            resultObj.put("errorcode", code);
            if(code == 0){
                resultObj.put("errormsg", "");
                resultObj.put("success", true);

                // The echoed message is optional. Without it the success map has no "bean" key,
                // and the bean it builds carries only creationtime and id.
                JSONObject sonObj = jsonObject.optJSONObject("item");
                if(sonObj != null){
                    bean = new ConsultDetailItemBean();
                    if(sonObj.optLong("creationtime",0) > 0){
                        bean.creationtime = formatter.format(new Date(sonObj.optLong("creationtime",0)));
                    }
                    bean.id = sonObj.optInt("id", 0);
                    resultObj.put("bean", bean);
                }
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {

        }
        return resultObj;
    }

    /**
     * On success "arbitratetime" is always present, holding either the formatted time or "" when
     * the reply's arbitrationtime is 0 or absent. Note that the map key is spelled differently
     * from the JSON key.
     */
    public static HashMap<String, Object> sendArbitrateReason(String result){
        HashMap<String, Object> resultObj = new HashMap<>();


        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");

                if(jsonObject.optLong("arbitrationtime",0) > 0){
                    resultObj.put("arbitratetime", formatter.format(new Date(jsonObject.optLong("arbitrationtime",0))));
                }else{
                    resultObj.put("arbitratetime", "");
                }
                resultObj.put("success", true);
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {

        }
        return resultObj;
    }

    /**
     * Same shape as sendArbitrateReason. "commenttime" is "" unless the reply carries a positive
     * commenttime.
     */
    public static HashMap<String, Object> commentConsult2Server(String result){
        HashMap<String, Object> resultObj = new HashMap<>();


        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");

                if(jsonObject.optLong("commenttime",0) > 0){
                    resultObj.put("commenttime", formatter.format(new Date(jsonObject.optLong("commenttime",0))));
                }else{
                    resultObj.put("commenttime", "");
                }
                resultObj.put("success", true);
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {

        }
        return resultObj;
    }

    /**
     * The unread count defaults to 0 when the successful reply omits it.
     */
    public static HashMap<String, Object> getUnreadOnline(String result){
        HashMap<String, Object> resultObj = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");
                resultObj.put("success", true);
                resultObj.put("count", jsonObject.optInt("count", 0));
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {
        }
        return resultObj;
    }

    /**
     * Puts one "finishtime" from the first positive timestamp, checked in this order: finishtime,
     * cancelarbitrationtime, canceltime. For example, with finishtime 0 and canceltime 5000 the
     * canceltime is formatted. With none positive the key is left out.
     */
    public static HashMap<String, Object> baseConsultResult(String result){
        HashMap<String, Object> resultObj = new HashMap<>();

        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
            if(code == 0){
                resultObj.put("errormsg", "");

                if(jsonObject.optLong("finishtime",0) > 0){
                    resultObj.put("finishtime", formatter.format(new Date(jsonObject.optLong("finishtime",0))));
                }else if(jsonObject.optLong("cancelarbitrationtime",0) > 0){
                    resultObj.put("finishtime", formatter.format(new Date(jsonObject.optLong("cancelarbitrationtime",0))));
                }else if(jsonObject.optLong("canceltime",0) > 0){
                    resultObj.put("finishtime", formatter.format(new Date(jsonObject.optLong("canceltime",0))));
                }

                resultObj.put("success", true);
            }else{
                resultObj.put("errormsg", jsonObject.optJSONObject("result").optString("errormsg", ""));
                resultObj.put("success", false);
            }
        } catch (Exception e) {
        }
        return resultObj;
    }

    /**
     * Returns null for null or empty input. Otherwise errorcode is always copied, and errormsg is
     * set only on failure.
     */
    public static ExpressBean getExpressInfo(String result){
        ExpressBean data = null;

        if(!TextUtils.isEmpty(result)){
            data = new ExpressBean();

            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optJSONObject("result").optInt("errorcode", -1);
                data.errorcode = code;
                if(code == 0){
                    JSONObject sonObj = jsonObject.optJSONObject("deliveryinfo");
                    // With no deliveryinfo block, all four sender fields come out as "" instead of
                    // throwing.
                    if (sonObj == null) sonObj = new JSONObject();
                    data.sendAddr = sonObj.optString("address","");
                    data.sendName = sonObj.optString("name","");
                    data.sendPhone = sonObj.optString("phone","");
                    data.sendZip = sonObj.optString("zip","");
                }else{
                    data.errormsg = jsonObject.optJSONObject("result").optString("errormsg", "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return data;
    }

}
