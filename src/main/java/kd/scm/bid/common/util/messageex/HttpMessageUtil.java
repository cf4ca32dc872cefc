/*
 * Sends JSON over HTTP POST and returns the response body as a UTF-8 string. Before connecting,
 * post runs the URL through resolve, so a system property can point every request at another host
 * while keeping the path and query. Error statuses become IOExceptions that carry the error body.
 * The connection is always disconnected when the call ends.
 */
package kd.scm.bid.common.util.messageex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 消息发送（微信公众号接口等）。
 * 系统属性 scm.bid.wx.host（如 http://127.0.0.1:8089）设置时，请求改发到该主机，路径与参数不变。
 */
public class HttpMessageUtil {

	/** 外部主机改写设置 */
	private static final String HOST_PROPERTY = "scm.bid.wx.host";

	/**
	 * Connect timeout of 10 s and read timeout of 30 s, in milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 以 JSON 正文 POST，返回响应正文
	 *
	 * @param url 请求地址
	 * @param json 请求正文
	 * @throws IOException 连接失败，或服务端返回错误状态
	 */
	public static String post(String url, String json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(resolve(url)).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			connection.setRequestProperty("Accept", "application/json");
			// A null body is sent as empty; the exact byte count lets fixed-length streaming send
			// a Content-Length instead of chunking.
			byte[] body = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body);
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and above throw, for example "HTTP 500 <error body>"; the error
			// stream may be null, and then the message has no body.
			if (status >= 400) {
				InputStream error = connection.getErrorStream();
				String message = error == null ? "" : read(error);
				throw new IOException("HTTP " + status + " " + message);
			}
			try (InputStream in = connection.getInputStream()) {
				return read(in);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * 设置了外部主机改写时，把地址的协议、主机与端口换成设置的主机
	 */
	private static String resolve(String url) throws IOException {
		String host = System.getProperty(HOST_PROPERTY);
		// A blank or unset property leaves the URL unchanged.
		if (host == null || host.trim().isEmpty()) {
			return url;
		}
		URL original = new URL(url);
		// getFile keeps the path and query but drops the scheme, host, port and any #fragment.
		String file = original.getFile();
		String base = host.trim();
		// One trailing slash is removed so the result does not get a double slash before the path.
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + file;
	}

	private static String read(InputStream in) throws IOException {
		// The stream is closed here, so callers must not reuse it.
		try (InputStream input = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			while ((length = input.read(buffer)) != -1) {
				out.write(buffer, 0, length);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
