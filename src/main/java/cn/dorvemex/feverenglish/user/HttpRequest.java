/*
 * Makes one blocking HTTP call and returns the body as a UTF-8 string, or null on any exception.
 * Params are form-encoded by encode(); for POST and PUT they go into the body, for every other
 * method into the URL's query. Must not run on the main thread.
 */
package cn.dorvemex.feverenglish.user;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP call for the account service: GET and DELETE put the params in the query, POST
 * and PUT send them as a form.
 */
public class HttpRequest {
	private static final int TIMEOUT = 15000;

	// 返回响应内容，失败返回null
	public static String httpRequest(Context context, String url, String method,
			Map<String, String> headers, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			String query = encode(params);
			boolean hasBody = "POST".equals(method) || "PUT".equals(method);
			if (!hasBody && query.length() > 0) {
				// Appends with '&' when the URL already has a query, e.g. "a?x=1" with "y=2" gives
				// "a?x=1&y=2".
				url += (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			if (hasBody) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			// Status 400 and above read the error stream, so an error page comes back as the body
			// rather than null; a null error stream gives an empty string.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while (in != null && (len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("HttpRequest", method + " " + url + " fail: " + e);
			return null;
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String encode(Map<String, String> params) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values are URL-encoded in UTF-8, e.g. "a b" becomes "a+b".
				sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}
}
