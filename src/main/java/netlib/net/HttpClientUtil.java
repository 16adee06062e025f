/*
 * Sends GET or POST requests over HttpURLConnection. For an HTTP 200 answer it returns the body as
 * UTF-8 text. For any other status, a timeout or another I/O failure, it returns an error string
 * built by ErrorCodeUtil, so callers check the string rather than catch exceptions. downloadFile
 * differs: it throws IOException and writes the body to a file.
 */
package netlib.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import netlib.util.ErrorCodeUtil;
import netlib.util.LibIOUtil;

/**
 * HTTP requests. A request answers with the body of an HTTP 200 answer, otherwise with an
 * ErrorCodeUtil error string.
 */
public class HttpClientUtil {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * GET; params, if any, are added to the url's query.
	 */
	public static String doGetRequest(String url, HashMap<String, String> params,
			Context context) {
		String query = encodeParams(params);
		if (query.length() > 0) {
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		}
		return request(url, null);
	}

	/**
	 * POST with params form-encoded in the body.
	 */
	public static String doPostRequest(String url, HashMap<String, String> params,
			Context context) {
		// encodeParams returns "" rather than null even for null params, so this is always a POST,
		// with an empty body when there are no params.
		return request(url, encodeParams(params));
	}

	/**
	 * Writes the body of url's HTTP 200 answer into file, making its folders.
	 * 
	 * @return the file's length
	 */
	public static long downloadFile(String url, File file, Context context)
			throws IOException {
		HttpURLConnection conn = open(url);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " for " + url);
			}
			LibIOUtil.makeParentDirs(file.getAbsolutePath());
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(file);
			// If copy throws, done stays false, so the partly written file is deleted before the
			// exception propagates.
			boolean done = false;
			try {
				copy(is, os);
				done = true;
			} finally {
				os.close();
				is.close();
				if (!done) {
					file.delete();
				}
			}
			return file.length();
		} finally {
			conn.disconnect();
		}
	}

	private static String request(String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			int code = conn.getResponseCode();
			// A 404 answer, for example, returns PREFIX followed by 404, which
			// ErrorCodeUtil.getError turns back into that code.
			if (code != HttpURLConnection.HTTP_OK) {
				return ErrorCodeUtil.toError(code);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				copy(is, bos);
			} finally {
				is.close();
			}
			return bos.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			return ErrorCodeUtil.toError(ErrorCodeUtil.TIMEOUT_ERROR);
		} catch (IOException e) {
			return ErrorCodeUtil.toError(ErrorCodeUtil.NET_ERROR);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	private static String encodeParams(HashMap<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			// HashMap iteration order is unspecified, so the order of parameters in the query or
			// body may differ between calls.
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null key or value encodes as an empty string, so {k: null} gives "k=".
				sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// read returns -1 at the end of the stream and otherwise at least one byte for this
		// non-empty buffer, so the loop stops only at the end.
		while ((n = is.read(buf)) > 0) {
			os.write(buf, 0, n);
		}
	}
}
