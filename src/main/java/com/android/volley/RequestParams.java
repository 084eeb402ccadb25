/*
 * Collects the files for a multipart upload by form field name, kept in the order they are put.
 */
package com.android.volley;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files of a multipart upload, by form field name.
 */
public class RequestParams {
	/**
	 * Put order becomes part order in the body; putting a key again replaces its file.
	 */
	private final Map<String, File> mFileParams = new LinkedHashMap<String, File>();

	public void put(String key, File file) throws FileNotFoundException {
		// A null, missing or directory path throws before anything is stored, with the path or
		// "null" as the message.
		if (file == null || !file.isFile()) {
			throw new FileNotFoundException(String.valueOf(file));
		}
		mFileParams.put(key, file);
	}

	public Map<String, File> getFileParams() {
		return mFileParams;
	}
}
