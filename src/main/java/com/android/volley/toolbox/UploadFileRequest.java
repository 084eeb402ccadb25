/*
 * A Volley POST that builds a multipart/form-data body in memory from the RequestParams files and
 * parses the reply as one JSON object. Each entry becomes one part, in the map's order.
 * getBodyContentType and getBody must name the same BOUNDARY, since the receiver splits the parts
 * on it.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestParams;
import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multipart POST of the RequestParams' files; the reply is JSON.
 */
public class UploadFileRequest extends Request<JSONObject> {
	/**
	 * Must not appear inside any file's bytes, or the body would be split there.
	 */
	private static final String BOUNDARY = "----VolleyUploadBoundary7MA4YWxkTrZu0gW";
	private final RequestParams mParams;
	private final Response.Listener<JSONObject> mListener;

	public UploadFileRequest(String url, RequestParams params, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, url, errorListener);
		mParams = params;
		mListener = listener;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + BOUNDARY;
	}

	@Override
	public byte[] getBody() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			for (Map.Entry<String, File> param : mParams.getFileParams().entrySet()) {
				File file = param.getValue();
				// Each part is a boundary line, a header naming the field and the file, a generic
				// binary type, a blank line and the raw bytes; field "avatar" with a.png gives
				// name="avatar"; filename="a.png".
				body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				// The whole file is copied into memory, so the body's size is the files' total
				// plus the headers.
				InputStream in = new FileInputStream(file);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
				// The CRLF ends the part's bytes before the next boundary line.
				body.write("\r\n".getBytes("UTF-8"));
			}
			// The closing boundary ends with "--"; with no files the body is only this line.
			body.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			return null;
		}
		return body.toByteArray();
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// An unknown charset name throws UnsupportedEncodingException, an IOException caught
			// below.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
		} catch (IOException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			// A body that is not a JSON object reaches the error listener as a ParseError.
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
}
