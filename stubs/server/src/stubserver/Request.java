package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the local consultation server stand-in: the query string, a form-urlencoded or
 * multipart/form-data body merged into one field map (body after query), the uploaded file parts
 * and the cookies.
 */
final class Request {

	/** One file part of a multipart body. */
	static final class Upload {
		final String field;
		final String filename;
		final byte[] data;

		Upload(String field, String filename, byte[] data) {
			this.field = field;
			this.filename = filename;
			this.data = data;
		}
	}

	final Map<String, String> fields = new HashMap<String, String>();
	final List<Upload> uploads = new ArrayList<Upload>();
	final Map<String, String> cookies = new HashMap<String, String>();
	final String host;

	Request(HttpExchange ex) throws IOException {
		String h = ex.getRequestHeaders().getFirst("Host");
		host = h != null ? h : "127.0.0.1:" + ex.getLocalAddress().getPort();
		parseUrlencoded(ex.getRequestURI().getRawQuery(), "UTF-8");
		String cookieHeader = ex.getRequestHeaders().getFirst("Cookie");
		if (cookieHeader != null) {
			for (String c : cookieHeader.split(";")) {
				int eq = c.indexOf('=');
				if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
			}
		}
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.length == 0 || type == null) return;
		String lower = type.toLowerCase();
		if (lower.startsWith("multipart/form-data")) {
			String boundary = param(type, "boundary");
			if (boundary != null) parseMultipart(body, boundary);
		} else if (lower.startsWith("application/x-www-form-urlencoded")) {
			String cs = param(type, "charset");
			parseUrlencoded(new String(body, "ISO-8859-1"), cs != null ? cs : "UTF-8");
		}
	}

	String get(String name) {
		String v = fields.get(name);
		return v == null ? "" : v;
	}

	int getInt(String name, int def) {
		try {
			return Integer.parseInt(get(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	long getLong(String name, long def) {
		try {
			return Long.parseLong(get(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private void parseUrlencoded(String s, String charset) throws UnsupportedEncodingException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
		}
	}

	private void parseMultipart(byte[] body, String boundary) throws UnsupportedEncodingException {
		byte[] first = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] next = ("\r\n--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, first, 0);
		while (pos >= 0) {
			int start = pos + first.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2; // CRLF after the boundary line
			int end = indexOf(body, next, start);
			if (end < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (headEnd < 0 || headEnd > end) break;
			String name = null, filename = null, charset = "UTF-8";
			for (String line : new String(body, start, headEnd - start, "UTF-8").split("\r\n")) {
				String l = line.toLowerCase();
				if (l.startsWith("content-disposition:")) {
					name = param(line, "name");
					filename = param(line, "filename");
				} else if (l.startsWith("content-type:") && param(line, "charset") != null) {
					charset = param(line, "charset");
				}
			}
			byte[] data = new byte[end - headEnd - 4];
			System.arraycopy(body, headEnd + 4, data, 0, data.length);
			if (name != null) {
				if (filename != null) {
					uploads.add(new Upload(name, filename, data));
				} else {
					fields.put(name, new String(data, charset));
				}
			}
			pos = end + 2;
		}
	}

	/** A parameter such as boundary=, name=, filename= or charset= of a header value. */
	private static String param(String header, String key) {
		for (String part : header.split(";")) {
			String p = part.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pat.length; i++) {
			for (int j = 0; j < pat.length; j++) {
				if (data[i + j] != pat[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}
}
