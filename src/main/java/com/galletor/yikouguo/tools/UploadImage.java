/*
 * Posts text fields and files to a URL as one multipart/form-data request and returns the reply
 * body as UTF-8 text. Text parts are written first, then each file is streamed as a part, then the
 * closing boundary. A reply other than HTTP 200, like any I/O error, is thrown as IOException, and
 * the connection is disconnected either way.
 */
package com.galletor.yikouguo.tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * multipart/form-data 上传文字和文件，返回服务器回复
 */
public class UploadImage {
	/**
	 * Set once when the class loads, so every request from this process uses the same boundary.
	 */
	private static final String BOUNDARY = "----yikouguo" + System.currentTimeMillis();
	private static final String LINE_END = "\r\n";

	public String upload(String url, Map<String, String> texts, Map<String, File> files) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Charset", "UTF-8");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		try {
			if (texts != null) {
				for (Map.Entry<String, String> entry : texts.entrySet()) {
					// Each part is "--" plus the boundary, its header lines, a blank line, the
					// value and CRLF; a field uid=7 becomes the boundary line, the disposition and
					// type lines, an empty line, then 7.
					out.write(("--" + BOUNDARY + LINE_END
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
							+ "Content-Type: text/plain; charset=UTF-8" + LINE_END + LINE_END
							+ entry.getValue() + LINE_END).getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					File file = entry.getValue();
					out.write(("--" + BOUNDARY + LINE_END
							+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
							+ file.getName() + "\"" + LINE_END
							+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
					InputStream in = new FileInputStream(file);
					try {
						FileUtil.copy(in, out);
					} finally {
						in.close();
					}
					// The CRLF ends the file bytes before the next boundary line.
					out.write(LINE_END.getBytes("UTF-8"));
				}
			}
			out.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
		} finally {
			out.close();
		}
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				FileUtil.copy(in, body);
			} finally {
				in.close();
			}
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}
}
