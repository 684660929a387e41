package com.zalvazo.smartwatch.mobile.common;

import android.os.Message;
import android.util.Log;

import com.zalvazo.smartwatch.mobile.AppApplication;
import com.zalvazo.smartwatch.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwatch.mobile.data.mode.ServerResultInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls to the app server, made with HttpURLConnection. Call them off the main
 * thread. Requests and replies are UTF-8.
 */
public class HttpOperations {

	private static final String TAG = "HttpOperations";

	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	private static final String LINE_END = "\r\n";
	private static final String TWO_HYPHENS = "--";

	/** Code of a result made on this side when no reply from the server could be read. */
	public static final int ERROR_CODE_NETWORK = -1;

	/**
	 * POSTs params to url and parses the reply envelope. Entries with a null value are left out.
	 * With no (non-null) file the body is form-urlencoded; otherwise it is multipart/form-data,
	 * each file sent as a part named by its key. tag only labels the log.
	 *
	 * Never returns null. A network error, an HTTP error or an unreadable reply comes back as a
	 * result that is not a success. With showErrToast set, a result that is not a success is also
	 * posted to ctx.globalHandler (msg.obj = the result), which toasts it unless the application
	 * has switched that off.
	 *
	 * keepWholeBody selects the parse: false uses ServerResultInfo.parseResultInfo ("obj" must be a
	 * string, kept as getResultObj), true uses parseResultInfoSkipObject (getResultObj is the whole
	 * body).
	 */
	public static ServerResultInfo _post(AppApplication ctx, String url, String tag, Map<String, Object> params,
			Map<String, File> files, boolean showErrToast, boolean keepWholeBody) {
		ServerResultInfo result;
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (hasFiles(files)) {
				String boundary = "----ZalvaZoFormBoundary" + System.currentTimeMillis();
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				writeMultipart(conn.getOutputStream(), boundary, params, files);
			} else {
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET);
				byte[] body = encodeParams(params).getBytes(CHARSET);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				result = parseEnvelope(readBody(conn.getInputStream()), keepWholeBody);
			} else {
				result = parseErrorEnvelope(code, conn.getResponseMessage(), readBody(conn.getErrorStream()));
			}
		} catch (IOException e) {
			Log.e(TAG, tag + " " + url + " failed: " + e);
			result = new ServerResultInfo(ERROR_CODE_NETWORK, String.valueOf(e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		if (!result.isResultSucc()) {
			Log.w(TAG, tag + " " + url + " -> " + result);
			if (showErrToast && ctx != null) {
				Message msg = Message.obtain();
				msg.obj = result;
				ctx.globalHandler.sendMessage(msg);
			}
		}
		return result;
	}

	/**
	 * GETs url. Returns the body as a String on HTTP 200, otherwise a ResultInfo: the server's
	 * "ZalvaZo_Error" object when the reply holds one, else the HTTP code (or -1 for a network
	 * error) with a message.
	 */
	public static Object http_get(AppApplication ctx, String url, String tag) {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(url);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				return readBody(conn.getInputStream());
			}
			String body = readBody(conn.getErrorStream());
			ResultInfo info = null;
			if (body.length() > 0) {
				try {
					info = ResultInfo.parse(new ByteArrayInputStream(body.getBytes()));
				} catch (RuntimeException e) {
					// not the error object; fall back to the HTTP status
				}
			}
			if (info == null) {
				info = new ResultInfo(code, conn.getResponseMessage());
			}
			Log.w(TAG, tag + " " + url + " -> " + info);
			return info;
		} catch (IOException e) {
			Log.e(TAG, tag + " " + url + " failed: " + e);
			return new ResultInfo(ERROR_CODE_NETWORK, String.valueOf(e.getMessage()));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * url with params appended as a query string (after "?", or "&" when url already has a
	 * query). Null values are left out; with nothing to add url comes back as it is.
	 */
	public static String _MakeURL(String url, Map<String, Object> params) {
		String query = encodeParams(params);
		if (query.length() == 0) {
			return url;
		}
		return url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	private static HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		return conn;
	}

	private static boolean hasFiles(Map<String, File> files) {
		if (files == null) {
			return false;
		}
		for (File file : files.values()) {
			if (file != null) {
				return true;
			}
		}
		return false;
	}

	private static String encodeParams(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, String boundary, Map<String, Object> params,
			Map<String, File> files) throws IOException {
		DataOutputStream ds = new DataOutputStream(out);
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				ds.writeBytes(TWO_HYPHENS + boundary + LINE_END);
				ds.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END)
						.getBytes(CHARSET));
				ds.writeBytes("Content-Type: text/plain; charset=" + CHARSET + LINE_END);
				ds.writeBytes(LINE_END);
				ds.write(String.valueOf(entry.getValue()).getBytes(CHARSET));
				ds.writeBytes(LINE_END);
			}
		}
		for (Map.Entry<String, File> entry : files.entrySet()) {
			File file = entry.getValue();
			if (entry.getKey() == null || file == null) {
				continue;
			}
			String contentType = URLConnection.guessContentTypeFromName(file.getName());
			if (contentType == null) {
				contentType = "application/octet-stream";
			}
			ds.writeBytes(TWO_HYPHENS + boundary + LINE_END);
			ds.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
					+ file.getName() + "\"" + LINE_END).getBytes(CHARSET));
			ds.writeBytes("Content-Type: " + contentType + LINE_END);
			ds.writeBytes(LINE_END);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					ds.write(buffer, 0, len);
				}
			} finally {
				in.close();
			}
			ds.writeBytes(LINE_END);
		}
		ds.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END);
		ds.flush();
		ds.close();
	}

	/** The whole stream as UTF-8 text; "" for a null stream. */
	private static String readBody(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return new String(bos.toByteArray(), CHARSET);
	}

	/**
	 * Parses an envelope. A reply the parser rejects (such as a null msg, or an object under "obj"
	 * when keepWholeBody is false) becomes a failed result instead of an exception.
	 */
	private static ServerResultInfo parseEnvelope(String body, boolean keepWholeBody) {
		try {
			return keepWholeBody ? ServerResultInfo.parseResultInfoSkipObject(body)
					: ServerResultInfo.parseResultInfo(body);
		} catch (RuntimeException e) {
			Log.e(TAG, "bad reply: " + body, e);
			return new ServerResultInfo(ERROR_CODE_NETWORK, "bad reply: " + e.getMessage());
		}
	}

	/**
	 * Result for an HTTP error: the server's own code and msg when the error body is an envelope,
	 * else the HTTP code and reason. Never a success.
	 */
	private static ServerResultInfo parseErrorEnvelope(int httpCode, String reason, String body) {
		ServerResultInfo result = null;
		if (body.length() > 0) {
			try {
				result = ServerResultInfo.parseResultInfoSkipObject(body);
				if (result.getResultMessage() == null) {
					result = null;
				}
			} catch (RuntimeException e) {
				// not an envelope; fall back to the HTTP status
			}
		}
		if (result == null) {
			result = new ServerResultInfo(httpCode, "HTTP " + httpCode + (reason != null ? " " + reason : ""));
		}
		result.setResultSucc(false);
		result.setResultObj(null);
		return result;
	}
}
