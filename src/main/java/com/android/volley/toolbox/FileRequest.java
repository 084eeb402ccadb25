/*
 * A Volley GET whose whole body, already in memory, is written to the file at mPath in
 * parseNetworkResponse on the network thread. The listener then receives the File on delivery.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * GET whose body is saved to the file at the given path.
 */
public class FileRequest extends Request<File> {
	private final String mPath;
	private final Response.Listener<File> mListener;

	public FileRequest(String url, String path, Response.Listener<File> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		mPath = path;
		mListener = listener;
	}

	@Override
	protected Response<File> parseNetworkResponse(NetworkResponse response) {
		File file = new File(mPath);
		try {
			// Replaces an existing file; a missing parent folder makes it throw, which reaches the
			// error listener as a ParseError.
			FileOutputStream out = new FileOutputStream(file);
			out.write(response.data);
			out.close();
		} catch (IOException e) {
			return Response.error(new ParseError(e));
		}
		// The response's cache headers stay with the result.
		return Response.success(file, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(File response) {
		mListener.onResponse(response);
	}
}
