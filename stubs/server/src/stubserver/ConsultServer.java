// Local replacement of the app's remote consultation server: a stand-in for tests and local runs.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local replacement of the app's remote consultation server, for tests and local runs. It is not
 * the real service: it keeps all state in memory and answers the app's calls on the JDK's own HTTP
 * server.
 * <ul>
 * <li>/g and /p: service and operation from the query or the body (query, form-urlencoded and
 * multipart fields merged), always HTTP 200 with {"result":{"errorcode":n,"errormsg":".."},...}.
 * <li>/file: getheadpicture and getcasefile by name (thumbnail=0/1 give the same bytes).
 * <li>/download/&lt;name&gt;: the update package named by getversion.
 * </ul>
 * Doctors, diseases, couriers, hospitals and version info come from data.txt beside this file.
 * Users, cases, items, comments, files and feedback are made by the app's own calls. The user is
 * found by the token parameter if it names a session, else by the session cookie set at login.
 * Moves no app call makes (payment notice, doctor answers, call times, rulings, a new version)
 * are the public methods below, for tests.
 */
public final class ConsultServer {

	static final String COOKIE = "TDSESSION";
	static final long DAY = 24L * 3600 * 1000;
	static final int ONLINE = 1, PHONE = 2;
	static final int ONLINE_CLOSE_DAYS = 7, PHONE_CLOSE_DAYS = 3;

	/** A failed call: its errorcode and errormsg go into "result". */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static final class Doctor {
		int id, diseaseId, talkLength;
		String name, title, department, hospital, headpic, experience, specialty;
		boolean onlineAllow, phoneAllow;
		double onlinePrice, phonePrice;
		final List<Object> phoneTimes = new ArrayList<Object>();
	}

	static final class User {
		int id, gender = 1;
		long birthday;
		String account, passwd, phonenum, portrait = "";
	}

	static final class Item {
		int id, itemType, ownerType;
		String content;
		long time, voiceLength;
		boolean read;
	}

	static final class Comment {
		int id, doctorId, caseType, score;
		String person, content;
		long time;
	}

	/** An online (type 1) or phone (type 2) case; the phone fields stay unused in online cases. */
	static final class Case {
		int type, id, status = 1, comment, comscore, hasCourier, gender, age, talkLength;
		User user;
		Doctor doctor;
		double price;
		long creationTime, payTime, finishTime, arbitrationTime, dealingTime, comtime, opExpressTime;
		long phoneTime = -1;
		String tip = "", arbitrationReason = "", dealingResult = "", comcontent = "";
		String name = "", phonenum = "", illness = "", request = "", courierName = "", trackingNo = "";
		final List<Item> items = new ArrayList<Item>();
		final List<String> images = new ArrayList<String>();
	}

	private final HttpServer http;
	private final ExecutorService pool;
	private final SecureRandom random = new SecureRandom();

	private final Map<Integer, String> diseases = new LinkedHashMap<Integer, String>();
	private final Map<Integer, Doctor> doctors = new LinkedHashMap<Integer, Doctor>();
	private final Map<String, String[]> hospitals = new HashMap<String, String[]>();
	private final Map<Integer, String> couriers = new LinkedHashMap<Integer, String>();
	private String phone400 = "", versionCode = "1", versionName = "1.0", versionMsg = "";
	private byte[] apk;

	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private final List<Case> cases = new ArrayList<Case>();
	private final List<Comment> comments = new ArrayList<Comment>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final List<String[]> feedback = new ArrayList<String[]>();
	private final Map<String, String> registerCodes = new HashMap<String, String>();
	private final Map<Integer, String> resetCodes = new HashMap<Integer, String>();
	private final Map<Integer, String[]> phoneCodes = new HashMap<Integer, String[]>();
	private int userSeq, onlineSeq, phoneSeq, itemSeq, commentSeq, fileSeq;

	private ConsultServer(int port) throws IOException {
		load();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::serve);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "consult-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.start();
	}

	/** Starts a server on 127.0.0.1:port (0 = a free port). */
	public static ConsultServer start(int port) throws IOException {
		return new ConsultServer(port);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		ConsultServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
		System.out.println("Consultation server stand-in on http://127.0.0.1:" + s.port()
				+ " (set -Dtopdoc.server=http://127.0.0.1:" + s.port() + ")");
	}

	// ---- test controls: moves made by the payment service, a doctor or an admin ----

	/** The payment service's notice: an unpaid case becomes paid (online 1→3, phone 1→3 or 4). */
	public synchronized boolean markPaid(int caseType, int caseId) {
		Case c = find(caseType, caseId);
		if (c == null || c.status != 1) return false;
		c.payTime = now();
		c.status = caseType == ONLINE ? 3 : (c.hasCourier == 1 ? 3 : 4);
		return true;
	}

	/** The doctor answers an active online case with text; returns the item id. */
	public synchronized int doctorAnswer(int caseId, String text) {
		return addItem(activeOnline(caseId), 1, 2, text, 0).id;
	}

	/** The doctor answers with an image (itemType 2) or a voice clip (3); returns the item id. */
	public synchronized int doctorAnswerFile(int caseId, int itemType, byte[] data, long voiceLength) {
		Case c = activeOnline(caseId);
		return addItem(c, itemType, 2, store("case1_" + caseId + "_", itemType, data), voiceLength).id;
	}

	/**
	 * An admin or the system moves an online case: 6 arbitration refund, 8 arbitration rejected
	 * (dealingResult = the reason), 9 auto-closed. Other statuses are set as they are.
	 */
	public synchronized void setOnlineCaseStatus(int caseId, int status, String dealingResult) {
		setStatus(must(ONLINE, caseId), status, dealingResult, status == 6 || status == 8, status == 6 || status == 9);
	}

	/**
	 * An admin, the doctor or the system moves a phone case: 6 call started, 7 call ended, 10
	 * refunded, 12 arbitration rejected (dealingResult = the reason), 13 auto-finished.
	 */
	public synchronized void setPhoneCaseStatus(int caseId, int status, String dealingResult) {
		setStatus(must(PHONE, caseId), status, dealingResult, status == 10 || status == 12,
				status == 10 || status == 12 || status == 13);
	}

	/** The doctor fixes the call time of a phone case (epoch ms); the case moves to status 5. */
	public synchronized void setPhoneTime(int caseId, long phoneTime) {
		Case c = must(PHONE, caseId);
		c.phoneTime = phoneTime;
		c.status = 5;
	}

	/** A newer (or the data file's) version is published: getversion answers this versioncode. */
	public synchronized void setVersionCode(String code) {
		versionCode = code;
	}

	/** The feedback texts the user with this account has sent. */
	public synchronized List<String> feedbackOf(String account) {
		List<String> out = new ArrayList<String>();
		for (String[] f : feedback) {
			if (f[0].equals(account)) out.add(f[1]);
		}
		return out;
	}

	private void setStatus(Case c, int status, String dealingResult, boolean dealt, boolean finished) {
		c.status = status;
		if (dealt) {
			c.dealingTime = now();
			c.dealingResult = dealingResult == null ? "" : dealingResult;
		}
		if (finished) c.finishTime = now();
	}

	private Case activeOnline(int caseId) {
		Case c = must(ONLINE, caseId);
		if (c.status != 3) throw new IllegalStateException("online case " + caseId + " is not active");
		return c;
	}

	private Case must(int type, int caseId) {
		Case c = find(type, caseId);
		if (c == null) throw new IllegalArgumentException("no case " + type + "/" + caseId);
		return c;
	}

	// ---- HTTP ----

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Request r = new Request(ex);
			if ("/g".equals(path) || "/p".equals(path)) {
				byte[] body = Json.write(call(r, ex.getResponseHeaders())).getBytes("UTF-8");
				send(ex, 200, "application/json; charset=UTF-8", body);
			} else if ("/file".equals(path)) {
				byte[] f;
				synchronized (this) {
					f = files.get(r.get("name"));
				}
				if (f == null) {
					send(ex, 404, "text/plain", "no such file".getBytes("UTF-8"));
				} else {
					send(ex, 200, contentType(f), f);
				}
			} else if (path.equals("/download/" + apkName())) {
				send(ex, 200, "application/vnd.android.package-archive", apk);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 200, "application/json; charset=UTF-8",
					Json.write(fail(1, "服务器错误: " + e)).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized Map<String, Object> call(Request r, Headers out) {
		try {
			return dispatch(r.get("service") + "." + r.get("operation"), r, out);
		} catch (Fail f) {
			return fail(f.code, f.getMessage());
		}
	}

	private static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = Json.obj("result", Json.obj("errorcode", 0, "errormsg", ""));
		m.putAll(Json.obj(kv));
		return m;
	}

	private static Map<String, Object> fail(int code, String msg) {
		return Json.obj("result", Json.obj("errorcode", code, "errormsg", msg));
	}

	private static void check(boolean cond, int code, String msg) {
		if (!cond) throw new Fail(code, msg);
	}

	private static String need(Request r, String field, String msg) {
		String v = r.get(field).trim();
		check(!v.isEmpty(), 1, msg);
		return v;
	}

	private Map<String, Object> dispatch(String op, Request r, Headers out) {
		switch (op) {
		// userpersonal
		case "userpersonal.login": return login(r, out);
		case "userpersonal.lookup":
			return ok("exist", findUser(r.get("account")) != null || findUser(r.get("phonenum")) != null ? 1 : 0);
		case "userpersonal.register": return register(r);
		case "userpersonal.getregistercode": {
			String phone = need(r, "phonenum", "请填写手机号");
			check(findUser(r.get("account")) == null, 5, "用户名已被注册");
			check(findUser(phone) == null, 5, "手机号已被注册");
			registerCodes.put(phone, sendCode(phone));
			return ok();
		}
		case "userpersonal.forgetpasswd": {
			User u = findUser(r.get("account"));
			if (u == null) u = findUser(r.get("phonenum"));
			check(u != null, 3, "该用户不存在");
			resetCodes.put(u.id, sendCode(u.phonenum));
			return ok();
		}
		case "userpersonal.resetpasswd": {
			User u = findUser(r.get("account"));
			check(u != null, 3, "该用户不存在");
			String code = resetCodes.get(u.id);
			check(code != null && code.equals(r.get("code").trim()), 5, "验证码错误");
			u.passwd = need(r, "newpasswd", "请填写新密码");
			resetCodes.remove(u.id);
			return ok();
		}
		case "userpersonal.getversion":
			return ok("versioninfo", Json.obj("versionname", versionName, "versioncode", versionCode,
					"msg", versionMsg, "url", "http://" + r.host + "/download/" + apkName(),
					"size", String.format("%.1fKB", apk.length / 1024.0)));
		case "userpersonal.getpersonalinfo": {
			User u = user(r);
			return ok("userinfo", Json.obj("account", u.account, "gender", u.gender, "birthday", u.birthday,
					"phonenum", u.phonenum, "portraiturl", u.portrait));
		}
		case "userpersonal.modifypersonalinfo": {
			User u = user(r);
			int gender = r.getInt("gender", u.gender);
			if (gender == 1 || gender == 2) u.gender = gender;
			u.birthday = r.getLong("birthday", u.birthday);
			if (!r.uploads.isEmpty()) u.portrait = store("head_u" + u.id + "_", 2, r.uploads.get(0).data);
			return ok();
		}
		case "userpersonal.modifypasswd": {
			User u = user(r);
			check(u.passwd.equals(r.get("oldpasswd")), 5, "原密码错误");
			u.passwd = need(r, "newpasswd", "请填写新密码");
			return ok();
		}
		case "userpersonal.changephonenum": {
			User u = user(r);
			String phone = need(r, "phonenum", "请填写手机号");
			User other = findUser(phone);
			check(other == null || other == u, 5, "该手机号已被使用");
			phoneCodes.put(u.id, new String[] { phone, sendCode(phone) });
			return ok();
		}
		case "userpersonal.resetphonenum": {
			User u = user(r);
			String[] p = phoneCodes.get(u.id);
			String phone = r.get("phonenum").trim();
			check(p != null && p[0].equals(phone) && p[1].equals(r.get("code").trim()), 5, "验证码错误");
			User other = findUser(phone);
			check(other == null || other == u, 5, "该手机号已被使用");
			u.phonenum = phone;
			phoneCodes.remove(u.id);
			return ok();
		}
		case "userpersonal.feedback": {
			User u = user(r);
			feedback.add(new String[] { u.account, need(r, "content", "请填写反馈内容") });
			return ok();
		}
		case "userpersonal.getmydoctors": return myDoctors(r);
		// userresource
		case "userresource.getdiseases": {
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<Integer, String> d : diseases.entrySet()) {
				list.add(Json.obj("id", d.getKey(), "name", d.getValue(), "icon", ""));
			}
			return ok("diseases", list);
		}
		case "userresource.getdoctors": {
			int disease = r.getInt("diseaseid", 0), fromid = r.getInt("fromid", 0);
			List<Object> list = new ArrayList<Object>();
			for (Doctor d : doctors.values()) {
				if (d.diseaseId == disease && d.id > fromid && list.size() < count(r)) list.add(doctorItem(d));
			}
			check(!list.isEmpty() || fromid > 0, 3, "暂无该科室的专家");
			return ok("doctors", list);
		}
		case "userresource.getdocinfo": return ok("docinfo", docInfo(doctor(r.getInt("doctorid", 0))));
		case "userresource.getcomments": {
			Doctor d = doctor(r.getInt("doctorid", 0));
			int fromid = r.getInt("fromid", 0);
			List<Object> list = new ArrayList<Object>();
			for (int i = comments.size() - 1; i >= 0 && list.size() < count(r); i--) {
				Comment c = comments.get(i);
				if (c.doctorId == d.id && (fromid <= 0 || c.id < fromid)) {
					list.add(Json.obj("id", c.id, "comperson", c.person, "comcontent", c.content,
							"comscore", c.score, "comtime", c.time));
				}
			}
			return ok("comments", list);
		}
		case "userresource.getexpresses": {
			List<Object> list = new ArrayList<Object>();
			for (Map.Entry<Integer, String> e : couriers.entrySet()) {
				list.add(Json.obj("id", e.getKey(), "name", e.getValue()));
			}
			return ok("expresses", list);
		}
		// useronline
		case "useronline.create": {
			User u = user(r);
			Doctor d = doctor(r.getInt("docid", 0));
			check(d.onlineAllow, 4, "该专家暂不接受在线咨询");
			String content = need(r, "content", "请填写咨询内容");
			Case c = newCase(ONLINE, ++onlineSeq, u, d, d.onlinePrice);
			c.tip = content;
			addItem(c, 1, 1, content, 0);
			return ok("case", Json.obj("id", c.id, "docid", d.id, "docname", d.name, "docheadpic", d.headpic));
		}
		case "useronline.getcases": {
			List<Object> list = new ArrayList<Object>();
			for (Case c : userCases(ONLINE, user(r), r)) {
				list.add(Json.obj("id", c.id, "docid", c.doctor.id, "creationtime", c.creationTime,
						"doctitle", c.doctor.title, "docname", c.doctor.name, "tip", c.tip, "status", c.status,
						"unreadcount", unread(c), "comment", c.comment, "autocloseday", onlineCloseDay(c)));
			}
			return ok("cases", list);
		}
		case "useronline.getitems": {
			Case c = own(ONLINE, r);
			int fromid = r.getInt("fromid", 0);
			List<Item> older = new ArrayList<Item>();
			for (Item it : c.items) {
				if (fromid <= 0 || it.id < fromid) older.add(it);
				it.read = true;
			}
			List<Item> page = older.subList(Math.max(0, older.size() - count(r)), older.size());
			return ok("case", Json.obj("id", c.id, "docid", c.doctor.id, "docname", c.doctor.name,
					"docheadpic", c.doctor.headpic, "status", c.status, "autocloseday", onlineCloseDay(c),
					"comment", c.comment, "comscore", c.comscore, "comcontent", c.comcontent, "comtime", c.comtime,
					"finishtime", c.finishTime, "arbitrationtime", c.arbitrationTime,
					"arbitrationreason", c.arbitrationReason, "dealingtime", c.dealingTime,
					"dealingresult", c.dealingResult), "items", items(page));
		}
		case "useronline.getansweritems": {
			Case c = own(ONLINE, r);
			int topid = r.getInt("topid", 0);
			List<Item> page = new ArrayList<Item>();
			for (Item it : c.items) {
				if (it.ownerType != 1 && it.id > topid && page.size() < count(r)) {
					page.add(it);
					it.read = true;
				}
			}
			return ok("items", items(page));
		}
		case "useronline.getunreaditemcount": {
			User u = user(r);
			int n = 0;
			for (Case c : cases) {
				if (c.type == ONLINE && c.user == u) n += unread(c);
			}
			return ok("count", n);
		}
		case "useronline.ask": {
			Case c = own(ONLINE, r);
			check(c.status == 3, 4, "该咨询当前不能发送消息");
			int type = r.getInt("itemtype", 1);
			check(type >= 1 && type <= 3, 1, "消息类型错误");
			String content;
			if (type == 1) {
				content = need(r, "content", "请填写内容");
			} else {
				check(!r.uploads.isEmpty() && r.uploads.get(0).data.length > 0, 1, "缺少文件");
				content = store("case1_" + c.id + "_", type, r.uploads.get(0).data);
			}
			Item it = addItem(c, type, 1, content, r.getLong("voicelength", 0));
			return ok("item", Json.obj("id", it.id, "creationtime", it.time));
		}
		case "useronline.cancel":
			return ok("canceltime", move(own(ONLINE, r), 1, 2).finishTime);
		case "useronline.finish":
			return ok("finishtime", move(own(ONLINE, r), 3, 4).finishTime);
		case "useronline.cancelarbitrate":
			return ok("cancelarbitrationtime", move(own(ONLINE, r), 5, 7).finishTime);
		case "useronline.arbitrate": {
			Case c = own(ONLINE, r);
			check(c.status == 3, 4, "该咨询当前不能申请仲裁");
			return ok("arbitrationtime", arbitrate(c, r, 5));
		}
		case "useronline.comment":
			return ok("commenttime", comment(own(ONLINE, r), r, 4, 7, 8, 9));
		// alipay
		case "alipay.getalipayparams": {
			int type = r.getInt("casetype", 0);
			Case c = own(type, r);
			check(c.status == 1, 4, "该咨询无需支付");
			return ok("alipaycallstring", "partner=\"local-stand-in\"&out_trade_no=\"" + type + "-" + c.id
					+ "\"&subject=\"" + (type == ONLINE ? "在线咨询" : "电话咨询") + "-" + c.doctor.name
					+ "\"&total_fee=\"" + String.format("%.2f", c.price) + "\"");
		}
		// userphone
		case "userphone.create": return createPhoneCase(r);
		case "userphone.getcases": {
			List<Object> list = new ArrayList<Object>();
			for (Case c : userCases(PHONE, user(r), r)) {
				Map<String, Object> m = Json.obj("id", c.id, "docid", c.doctor.id, "docname", c.doctor.name,
						"doctitle", c.doctor.title, "status", c.status, "tip", c.illness,
						"creationtime", c.creationTime, "phonetime", c.phoneTime, "comment", c.comment);
				if (c.status == 7) {
					long end = c.phoneTime + c.talkLength * 60000L;
					m.put("autocloseday", Math.max(0, PHONE_CLOSE_DAYS - (int) ((now() - end) / DAY)));
				}
				list.add(m);
			}
			return ok("cases", list);
		}
		case "userphone.getcasedetail": return phoneCaseDetail(own(PHONE, r));
		case "userphone.getdeliveryinfo": return ok("deliveryinfo", delivery(doctor(r.getInt("docid", 0))));
		case "userphone.cancel": move(own(PHONE, r), 1, 2); return ok();
		case "userphone.cancelarbitrate": move(own(PHONE, r), 9, 11); return ok();
		case "userphone.confirmfinish": {
			Case c = own(PHONE, r);
			check(c.status == 6 || c.status == 7, 4, "当前状态不能确认结束");
			c.status = 8;
			c.finishTime = now();
			return ok();
		}
		case "userphone.arbitrate": {
			Case c = own(PHONE, r);
			check(c.status >= 3 && c.status <= 7, 4, "当前状态不能申请仲裁");
			arbitrate(c, r, 9);
			return ok();
		}
		case "userphone.comment": comment(own(PHONE, r), r, 8, 11, 12, 13); return ok();
		case "userphone.editexpress": {
			Case c = own(PHONE, r);
			check(c.status == 3 && c.hasCourier == 1, 4, "当前状态不能填写快递信息");
			String courier = couriers.get(r.getInt("courierid", 0));
			check(courier != null, 1, "请选择快递公司");
			c.trackingNo = need(r, "trackingno", "请填写快递单号");
			c.courierName = courier;
			c.opExpressTime = now();
			c.status = 4;
			return ok();
		}
		case "userphone.cancelexpress": {
			Case c = move(own(PHONE, r), 3, 4);
			c.finishTime = 0;
			c.hasCourier = 0;
			return ok();
		}
		default:
			throw new Fail(1, "未知的操作: " + op);
		}
	}

	// ---- users ----

	private Map<String, Object> login(Request r, Headers out) {
		User u = findUser(r.get("account"));
		check(u != null && u.passwd.equals(r.get("passwd")), 5, "用户名或密码错误");
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		sessions.put(token, u);
		out.add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
		boolean active = false;
		for (Case c : cases) {
			if (c.user == u && (c.type == ONLINE ? c.status == 1 || c.status == 3 || c.status == 5
					: c.status <= 7 && c.status != 2 || c.status == 9)) {
				active = true;
			}
		}
		return ok("token", token, "userinfo", Json.obj("account", u.account, "id", u.id, "birthday", u.birthday,
				"gender", u.gender, "hasactivecase", active, "phonenum", u.phonenum, "portraiturl", u.portrait,
				"token", token), "systeminfo", Json.obj("phone400", phone400));
	}

	private Map<String, Object> register(Request r) {
		String account = need(r, "account", "请填写用户名");
		String phone = need(r, "phonenum", "请填写手机号");
		String passwd = need(r, "passwd", "请填写密码");
		check(findUser(account) == null, 5, "用户名已被注册");
		check(findUser(phone) == null, 5, "手机号已被注册");
		// A code is checked only where one was sent; the app's one-step sign-up asks for none.
		String sent = registerCodes.get(phone);
		check(sent == null || sent.equals(r.get("code").trim()), 5, "验证码错误");
		registerCodes.remove(phone);
		User u = new User();
		u.id = ++userSeq;
		u.account = account;
		u.phonenum = phone;
		u.passwd = passwd;
		users.add(u);
		return ok();
	}

	/** The user named by account or phone number, or null. */
	private User findUser(String name) {
		String n = name == null ? "" : name.trim();
		if (n.isEmpty()) return null;
		for (User u : users) {
			if (n.equals(u.account) || n.equals(u.phonenum)) return u;
		}
		return null;
	}

	private User user(Request r) {
		User u = sessions.get(r.get("token"));
		if (u == null) u = sessions.get(r.cookies.get(COOKIE));
		check(u != null, 2, "请先登录");
		return u;
	}

	private String sendCode(String phone) {
		String code = String.format("%05d", random.nextInt(100000));
		SmsGateway.sendCode(phone, code);
		return code;
	}

	private Map<String, Object> myDoctors(Request r) {
		User u = user(r);
		final Map<Doctor, Long> last = new HashMap<Doctor, Long>();
		for (Case c : cases) {
			Long t = last.get(c.doctor);
			if (c.user == u && (t == null || c.creationTime > t)) last.put(c.doctor, c.creationTime);
		}
		List<Doctor> list = new ArrayList<Doctor>(last.keySet());
		Collections.sort(list, new Comparator<Doctor>() {
			public int compare(Doctor a, Doctor b) {
				return Long.compare(last.get(b), last.get(a));
			}
		});
		long fromtime = r.getLong("fromtime", 0);
		List<Object> out = new ArrayList<Object>();
		for (Doctor d : list) {
			if ((fromtime <= 0 || last.get(d) < fromtime) && out.size() < count(r)) {
				Map<String, Object> m = doctorItem(d);
				m.put("lastcasetime", last.get(d));
				out.add(m);
			}
		}
		return ok("doctors", out);
	}

	// ---- doctors ----

	private Doctor doctor(int id) {
		Doctor d = doctors.get(id);
		check(d != null, 3, "该专家不存在");
		return d;
	}

	private Map<String, Object> doctorItem(Doctor d) {
		return Json.obj("id", d.id, "name", d.name, "headpic", d.headpic, "diseaseid", d.diseaseId,
				"diseasename", diseases.get(d.diseaseId), "title", d.title, "department", d.department,
				"hospitalname", d.hospital, "onlineallow", d.onlineAllow ? 1 : 0, "phoneallow", d.phoneAllow ? 1 : 0);
	}

	private Map<String, Object> docInfo(Doctor d) {
		int comcount = 0, onlineCount = 0, phoneCount = 0;
		int[] sum = new int[3], n = new int[3];
		for (Comment c : comments) {
			if (c.doctorId != d.id) continue;
			comcount++;
			sum[c.caseType] += c.score;
			n[c.caseType]++;
		}
		for (Case c : cases) {
			if (c.doctor == d && c.payTime > 0) {
				if (c.type == ONLINE) onlineCount++;
				else phoneCount++;
			}
		}
		Map<String, Object> m = doctorItem(d);
		m.putAll(Json.obj("experience", d.experience, "specialty", d.specialty, "comcount", comcount,
				"onlinescore", n[ONLINE] == 0 ? 0 : Math.round((float) sum[ONLINE] / n[ONLINE]),
				"phonescore", n[PHONE] == 0 ? 0 : Math.round((float) sum[PHONE] / n[PHONE]),
				"onlinecount", onlineCount, "phonecount", phoneCount, "onlineprice", money(d.onlinePrice),
				"phoneprice", money(d.phonePrice), "talklength", d.talkLength, "phonetimes", d.phoneTimes));
		return m;
	}

	private Map<String, Object> delivery(Doctor d) {
		String[] h = hospitals.get(d.hospital);
		check(h != null, 3, "该专家没有收件地址");
		return Json.obj("name", d.name, "zip", h[0], "phone", h[1], "address", d.hospital + " " + h[2]);
	}

	/** A whole price as an integer (so "200", not "200.0", where the app reads it as a string). */
	private static Object money(double v) {
		return v == Math.rint(v) ? (Object) (long) v : (Object) v;
	}

	// ---- cases ----

	private Case newCase(int type, int id, User u, Doctor d, double price) {
		Case c = new Case();
		c.type = type;
		c.id = id;
		c.user = u;
		c.doctor = d;
		c.price = price;
		c.creationTime = now();
		cases.add(c);
		return c;
	}

	private Case find(int type, int id) {
		for (Case c : cases) {
			if (c.type == type && c.id == id) return c;
		}
		return null;
	}

	/** The case named by caseid, which must belong to the caller. */
	private Case own(int type, Request r) {
		User u = user(r);
		Case c = find(type, r.getInt("caseid", 0));
		check(c != null && c.user == u, 3, "该咨询不存在");
		return c;
	}

	/** The caller's cases of one type, newest first, below the fromid cursor, at most count. */
	private List<Case> userCases(int type, User u, Request r) {
		int fromid = r.getInt("fromid", 0);
		List<Case> out = new ArrayList<Case>();
		for (int i = cases.size() - 1; i >= 0 && out.size() < count(r); i--) {
			Case c = cases.get(i);
			if (c.type == type && c.user == u && (fromid <= 0 || c.id < fromid)) out.add(c);
		}
		return out;
	}

	private static int count(Request r) {
		int n = r.getInt("count", 10);
		return n > 0 ? n : 10;
	}

	private Case move(Case c, int from, int to) {
		check(c.status == from, 4, "当前状态不能进行该操作");
		c.status = to;
		c.finishTime = now();
		return c;
	}

	private long arbitrate(Case c, Request r, int to) {
		c.arbitrationReason = need(r, "reason", "请填写仲裁原因");
		c.arbitrationTime = now();
		c.status = to;
		return c.arbitrationTime;
	}

	private long comment(Case c, Request r, int... statuses) {
		boolean allowed = false;
		for (int s : statuses) allowed |= c.status == s;
		check(allowed && c.comment == 0, 4, "该咨询当前不能评论");
		int score = r.getInt("comscore", 0);
		check(score >= 1 && score <= 5, 1, "请选择评分");
		c.comcontent = need(r, "comcontent", "请填写评论内容");
		c.comscore = score;
		c.comment = 1;
		c.comtime = now();
		Comment m = new Comment();
		m.id = ++commentSeq;
		m.doctorId = c.doctor.id;
		m.caseType = c.type;
		m.score = score;
		m.person = c.user.account;
		m.content = c.comcontent;
		m.time = c.comtime;
		comments.add(m);
		return c.comtime;
	}

	private Item addItem(Case c, int itemType, int ownerType, String content, long voiceLength) {
		Item it = new Item();
		it.id = ++itemSeq;
		it.itemType = itemType;
		it.ownerType = ownerType;
		it.content = content;
		it.voiceLength = voiceLength;
		it.time = now();
		it.read = ownerType == 1;
		c.items.add(it);
		return it;
	}

	private static List<Object> items(List<Item> page) {
		List<Object> list = new ArrayList<Object>();
		for (Item it : page) {
			list.add(Json.obj("id", it.id, "content", it.content, "creationtime", it.time, "itemtype", it.itemType,
					"ownertype", it.ownerType, "voicelength", it.voiceLength));
		}
		return list;
	}

	private static int unread(Case c) {
		int n = 0;
		for (Item it : c.items) {
			if (!it.read) n++;
		}
		return n;
	}

	private int onlineCloseDay(Case c) {
		return c.status == 3 ? Math.max(0, ONLINE_CLOSE_DAYS - (int) ((now() - c.payTime) / DAY)) : 0;
	}

	private Map<String, Object> createPhoneCase(Request r) {
		User u = user(r);
		Doctor d = doctor(r.getInt("docid", 0));
		check(d.phoneAllow, 4, "该专家暂不接受电话咨询");
		String name = need(r, "name", "请填写患者姓名");
		String phone = need(r, "phonenum", "请填写手机号");
		String illness = need(r, "illness", "请填写病情描述");
		int age = r.getInt("age", 0);
		check(age >= 1 && age <= 120, 1, "年龄不正确");
		Case c = newCase(PHONE, ++phoneSeq, u, d, d.phonePrice);
		c.name = name;
		c.phonenum = phone;
		c.illness = illness;
		c.age = age;
		c.gender = r.getInt("gender", 1);
		c.request = r.get("request");
		c.hasCourier = r.getInt("hascourier", 0) == 1 ? 1 : 0;
		c.talkLength = d.talkLength;
		for (Request.Upload up : r.uploads) {
			if (up.data.length > 0) c.images.add(store("case2_" + c.id + "_", 2, up.data));
		}
		return ok("id", c.id);
	}

	private Map<String, Object> phoneCaseDetail(Case c) {
		Map<String, Object> m = Json.obj("dealingresult", c.dealingResult, "status", c.status,
				"dealingtime", c.dealingTime, "docname", c.doctor.name, "phoneprice", money(c.price),
				"creationtime", c.creationTime, "paytime", c.payTime, "finishtime", c.finishTime, "id", c.id,
				"docid", c.doctor.id, "hascourier", c.hasCourier, "couriername", c.courierName,
				"trackingno", c.trackingNo, "opexpresstime", c.opExpressTime, "title", c.doctor.title,
				"department", c.doctor.department, "illness", c.illness, "name", c.name, "age", c.age,
				"request", c.request, "phonetime", c.phoneTime, "gender", c.gender, "comment", c.comment);
		if (c.comment == 1) {
			m.putAll(Json.obj("comcontent", c.comcontent, "comscore", c.comscore, "comtime", c.comtime));
		}
		m.putAll(Json.obj("phonenum", c.phonenum, "arbitrationtime", c.arbitrationTime,
				"arbitrationreason", c.arbitrationReason, "images", c.images, "talklength", c.talkLength));
		return ok("case", m, "deliveryinfo", delivery(c.doctor));
	}

	// ---- files ----

	/** Keeps data under a new URL-safe name (prefix + number + extension) and returns the name. */
	private String store(String prefix, int itemType, byte[] data) {
		String ext = itemType == 3 ? ".amr" : contentType(data).equals("image/png") ? ".png" : ".jpg";
		String name = prefix + (++fileSeq) + ext;
		files.put(name, data);
		return name;
	}

	private static String contentType(byte[] f) {
		if (f.length > 4 && (f[0] & 0xff) == 0x89 && f[1] == 'P' && f[2] == 'N' && f[3] == 'G') return "image/png";
		if (f.length > 2 && (f[0] & 0xff) == 0xff && (f[1] & 0xff) == 0xd8) return "image/jpeg";
		if (f.length > 5 && new String(f, 0, 5).equals("#!AMR")) return "audio/amr";
		return "application/octet-stream";
	}

	private String apkName() {
		return "topdoc-" + versionName + ".apk";
	}

	/** A solid-colour PNG, used as a doctor's head picture. */
	static byte[] png(int rgb, int size) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(raw);
		for (int y = 0; y < size; y++) {
			z.write(0);
			for (int x = 0; x < size; x++) {
				z.write(rgb >> 16);
				z.write(rgb >> 8);
				z.write(rgb);
			}
		}
		z.close();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(head);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", head.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("ISO-8859-1");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	// ---- data file ----

	private void load() throws IOException {
		InputStream in = ConsultServer.class.getResourceAsStream("data.txt");
		if (in == null) {
			File f = new File("stubs/server/src/stubserver/data.txt");
			if (!f.isFile()) throw new FileNotFoundException("stubserver/data.txt (classpath or " + f + ")");
			in = new FileInputStream(f);
		}
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				String[] f = line.split("\\|", -1);
				switch (f[0]) {
				case "system": phone400 = f[1]; break;
				case "version": versionCode = f[1]; versionName = f[2]; versionMsg = f[3]; break;
				case "disease": diseases.put(Integer.parseInt(f[1]), f[2]); break;
				case "hospital": hospitals.put(f[1], new String[] { f[2], f[3], f[4] }); break;
				case "courier": couriers.put(Integer.parseInt(f[1]), f[2]); break;
				case "doctor": loadDoctor(f); break;
				default: throw new IOException("data.txt: unknown record " + line);
				}
			}
		} finally {
			br.close();
		}
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(zip);
		z.putNextEntry(new ZipEntry("README.txt"));
		z.write(("Update package " + versionName + " (" + versionCode + ") of the local server stand-in.\n")
				.getBytes("UTF-8"));
		z.close();
		apk = zip.toByteArray();
	}

	private void loadDoctor(String[] f) throws IOException {
		Doctor d = new Doctor();
		d.id = Integer.parseInt(f[1]);
		d.diseaseId = Integer.parseInt(f[2]);
		d.name = f[3];
		d.title = f[4];
		d.department = f[5];
		d.hospital = f[6];
		d.onlineAllow = "1".equals(f[7]);
		d.phoneAllow = "1".equals(f[8]);
		d.onlinePrice = Double.parseDouble(f[9]);
		d.phonePrice = Double.parseDouble(f[10]);
		d.talkLength = Integer.parseInt(f[11]);
		d.headpic = "doctor_head_" + d.id + ".png";
		files.put(d.headpic, png(Integer.parseInt(f[12], 16), 96));
		if (!"-".equals(f[13])) {
			for (String day : f[13].split(";")) {
				String[] p = day.split(":");
				d.phoneTimes.add(Json.obj("weekday", Integer.parseInt(p[0]), "times", p[1]));
			}
		}
		d.experience = f[14];
		d.specialty = f[15];
		doctors.put(d.id, d);
	}

	private static long now() {
		return System.currentTimeMillis();
	}
}
