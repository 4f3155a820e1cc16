/*
 * Posts params as a UTF-8 form body to url and returns the reply body as text. Any response other
 * than 200, a timeout or a network failure ends in an IOException, and the connection is
 * disconnected in every case.
 */
package com.pelnetro.market.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 与服务器交互：以表单方式 POST 参数，返回服务器的应答文本
 */
public class ServerAdapter {

	private static final int TIMEOUT = 15000;

	public static String invokeServer(List<NameValuePair> params, String url) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair pair : params) {
			// Puts & only between pairs, so an empty list sends an empty body; URLEncoder turns a
			// space into +.
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("server answered " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			// The whole body is decoded at once, so a multi-byte character split across two
			// 4096-byte reads still decodes.
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
