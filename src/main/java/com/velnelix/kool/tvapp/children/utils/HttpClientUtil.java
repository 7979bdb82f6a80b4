/*
 * Small HTTP helpers over HttpURLConnection. doPost form-encodes a map and posts it, and
 * getHttpContent does a GET with a timeout. Both read the whole body into a string through read.
 */
package com.velnelix.kool.tvapp.children.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpClientUtil {
	/**
	 * Posts the params form-encoded and returns the response body.
	 */
	public static String doPost(String url, Map<String, String> params, String encoding)
			throws MalformedURLException, IOException {
		// Example: {a: "1 2", b: "x&y"} becomes a=1+2&b=x%26y, in the map's iteration order. An
		// empty map sends an empty body, and a null key or value makes URLEncoder throw.
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(param.getKey(), encoding)).append('=')
					.append(URLEncoder.encode(param.getValue(), encoding));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes(encoding));
			out.close();
			// An HTTP error status makes getInputStream throw IOException to the caller; the
			// finally block still disconnects.
			return read(conn.getInputStream(), encoding);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The body of a GET, or null when it fails.
	 */
	public static String getHttpContent(String url, int timeout) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// The same timeout in ms bounds the connect and each read separately.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			try {
				return read(conn.getInputStream(), "utf-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e("HttpClientUtil", "get " + url, e);
			return null;
		}
	}

	private static String read(InputStream in, String encoding) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Reads 4096-byte chunks until -1 and decodes only at the end, so a multibyte character
		// split across chunks is still decoded whole.
		for (int n; (n = in.read(buf)) != -1;) {
			body.write(buf, 0, n);
		}
		in.close();
		return body.toString(encoding);
	}
}
