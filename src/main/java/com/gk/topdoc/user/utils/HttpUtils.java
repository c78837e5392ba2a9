package com.gk.topdoc.user.utils;

import com.gk.topdoc.user.app.GKApp;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Blocking HTTP calls, made from worker threads, all on one client that keeps its cookies (the
 * login session) for the life of the app. Each returns the reply body, or "" on any failure.
 * <p>
 * The server setting: when the Java system property {@code topdoc.server} holds an origin (e.g.
 * http://127.0.0.1:18080), every request made on this client goes there instead, path and query
 * kept. It is read at each request.
 */
@SuppressWarnings("deprecation")
public class HttpUtils {

	private static final String SERVER_PROPERTY = "topdoc.server";
	/** Part name of the file in doPostWithFile. */
	private static final String FILE_PART = "file";

	private static final Charset CHARSET = Charset.forName("UTF-8");
	private static final int TIMEOUT = 30 * 1000;
	private static final ContentType TEXT = ContentType.create("text/plain", CHARSET);

	private static CloseableHttpClient httpClient;
	/**
	 * Replaced together with the client; clearSession empties the current one.
	 */
	private static BasicCookieStore cookieStore;
	/** The app the client, and so its cookie store, belongs to: a new app starts logged out. */
	private static GKApp clientApp;

	public static synchronized HttpClient getHttp() {
		// The client is rebuilt on first use and whenever GKApp.getInstance() is a different
		// object. Because the method is synchronized, two threads never build two clients.
		if (httpClient == null || clientApp != GKApp.getInstance()) {
			clientApp = GKApp.getInstance();
			// 30 s each for connecting, for each socket read, and for waiting on a pooled
			// connection.
			RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT)
					.setSocketTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT).build();
			// The socket factories are given here: httpclient's own TLS factory does not load next
			// to the platform's legacy org.apache.http.conn.ssl classes.
			PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new TlsSocketFactory()).build());
			// At most 64 connections in total and 32 to any one host.
			connManager.setMaxTotal(64);
			connManager.setDefaultMaxPerRoute(32);
			cookieStore = new BasicCookieStore();
			// Wrapped so every request passes through the topdoc.server redirect in ServerClient.
			httpClient = new ServerClient(HttpClientBuilder.create()
					.setConnectionManager(connManager)
					.setDefaultCookieStore(cookieStore)
					.setDefaultRequestConfig(config).build());
		}
		return httpClient;
	}

	/** Drops the session cookies: the next request is made logged out. */
	public static synchronized void clearSession() {
		if (cookieStore != null) {
			cookieStore.clear();
		}
	}

	/** GET with the params URL-encoded onto the query (after '&' if url already has a query). */
	public static String doGet(String url, Map<String, String> params) {
		if (params != null && !params.isEmpty()) {
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> e : params.entrySet()) {
				list.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			// For example, url "a?x=1" with {y: "b c"} becomes "a?x=1&y=b+c".
			url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(list, CHARSET);
		}
		try {
			return execute(new HttpGet(url));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Form POST (application/x-www-form-urlencoded, UTF-8). */
	public static String doPost(String url, List<NameValuePair> params) {
		return post(url, new UrlEncodedFormEntity(params, CHARSET));
	}

	/** Multipart POST: the map as text parts, each file as a part named fileKey. */
	public static String _doPost(String url, Map<String, String> params, List<String> filePaths,
			String fileKey) {
		CustomMultipartEntity entity = new CustomMultipartEntity(null);
		// params is iterated without a null check, so callers pass an empty map when there are no
		// text parts.
		for (Map.Entry<String, String> e : params.entrySet()) {
			entity.addPart(e.getKey(), new StringBody(e.getValue(), TEXT));
		}
		if (filePaths != null) {
			for (String path : filePaths) {
				// Every file goes under the same part name fileKey, repeated in list order.
				entity.addPart(fileKey, new FileBody(new File(path)));
			}
		}
		return post(url, entity);
	}

	/**
	 * Multipart POST: the params as text parts plus the file as part FILE_PART ("file"), unless
	 * filePath is empty (text messages); upload progress goes to listener.
	 */
	public static String doPostWithFile(String url, List<NameValuePair> params, String filePath,
			CustomMultipartEntity.ProgressListener listener) {
		CustomMultipartEntity entity = new CustomMultipartEntity(listener);
		// params is iterated without a null check; pass an empty list when there are none.
		for (NameValuePair p : params) {
			entity.addPart(p.getName(), new StringBody(p.getValue(), TEXT));
		}
		if (filePath != null && filePath.length() > 0) {
			entity.addPart(FILE_PART, new FileBody(new File(filePath)));
		}
		return post(url, entity);
	}

	private static String post(String url, HttpEntity entity) {
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(entity);
			return execute(post);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String execute(HttpUriRequest request) throws IOException {
		// The cast holds because getHttp always returns a ServerClient, which is a
		// CloseableHttpClient.
		CloseableHttpResponse response = (CloseableHttpResponse) getHttp().execute(request);
		try {
			// Any status other than 200, including other 2xx codes, counts as failure and gives
			// "".
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// The unread body is drained so the connection can return to the pool.
				EntityUtils.consume(response.getEntity());
				return "";
			}
			// The body is decoded as UTF-8 only when the reply names no charset of its own.
			return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), CHARSET);
		} finally {
			// Releases the connection even when reading the body threw.
			response.close();
		}
	}

	/** https over the platform's default TLS; the TLS layer checks the host name. */
	private static class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			// A plain unconnected socket; TLS is layered on after connect.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket sock, HttpHost host,
				InetSocketAddress remoteAddress, InetSocketAddress localAddress,
				HttpContext context) throws IOException {
			Socket socket = sock != null ? sock : createSocket(context);
			if (localAddress != null) {
				socket.bind(localAddress);
			}
			socket.connect(remoteAddress, connectTimeout);
			// The host name, not the resolved address, is passed on, so the certificate is checked
			// against the name.
			return createLayeredSocket(socket, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port,
				HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
					.createSocket(socket, target, port, true);
			SSLParameters params = ssl.getSSLParameters();
			// HTTPS endpoint identification makes the handshake fail when the certificate does not
			// match target.
			params.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(params);
			// The handshake runs here, so a certificate failure surfaces as an IOException while
			// connecting rather than on the first write.
			ssl.startHandshake();
			return ssl;
		}
	}

	/**
	 * The shared client: sends each request to the topdoc.server origin when that is set,
	 * otherwise where its URI names.
	 */
	private static class ServerClient extends CloseableHttpClient {
		private final CloseableHttpClient client;

		ServerClient(CloseableHttpClient client) {
			this.client = client;
		}

		@Override
		protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request,
				HttpContext context) throws IOException {
			// Read for each request, so setting or clearing the property affects later requests
			// without rebuilding the client.
			String server = System.getProperty(SERVER_PROPERTY);
			if (server != null && server.length() > 0 && request instanceof HttpUriRequest) {
				URI uri = ((HttpUriRequest) request).getURI();
				// Trailing slashes of the origin are removed before the raw path is added, so no
				// "//" appears. Raw path and query keep their percent-escapes; the original host,
				// port and fragment are dropped.
				URI to = URI.create(server.replaceAll("/+$", "") + uri.getRawPath()
						+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
				// The wrapper keeps the original method, headers and entity; only the URI changes.
				HttpRequestWrapper wrapper = HttpRequestWrapper.wrap(request);
				wrapper.setURI(to);
				// The target host comes from the new URI, so the connection is opened to the
				// configured origin.
				return client.execute(URIUtils.extractHost(to), wrapper, context);
			}
			// With the property unset or empty, or for a request without a URI, the original
			// target is used.
			return client.execute(target, request, context);
		}

		@Override
		public void close() throws IOException {
			client.close();
		}

		@Override
		public HttpParams getParams() {
			return client.getParams();
		}

		@Override
		public ClientConnectionManager getConnectionManager() {
			return client.getConnectionManager();
		}
	}
}
