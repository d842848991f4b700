/*
 * Carries a response's status code, timestamps, length and body stream, plus headers grouped by
 * name. readText drains the stream once and keeps the decoded text, so later calls return it
 * without reading again.
 */
package jp.ralravex.smaad.util.text;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.ralravex.smaad.util.FileUtil;

public class TextStream{
	public int statusCode;
	public long lastModified;
	public long expiration;
	public long contentLength;
	public InputStream input;

	private String text;
	private final HashMap headers;

	public TextStream() {
		statusCode = 0;
		lastModified = 0;
		expiration = 0;
		contentLength = 0;
		input = null;
		text = null;
		headers = new HashMap();
	}

	public String readText(String charset){
		// Stays null if reading or decoding fails, because the cached text is set only after the
		// whole stream has been read.
		String text = null;
		// Once the text is cached, the charset argument is ignored.
		if (this.text != null) {
			text = this.text;
		} else {
			StringBuilder sb = new StringBuilder();
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(input,charset));
				char[] buf = new char[1024];
				int size;
				while(true){
					size=in.read(buf, 0, buf.length);
					if(size<=-1){
						break;
					}
					sb.append(buf, 0, size);
				}
				this.text = sb.toString();
				text = this.text;
			} catch (Exception e) {
			} finally {
				FileUtil.closeQuietly(in);
			}
		}
		return text;
	}

	public void addHeader(String headerName, String headerValue){
		synchronized(headers){
			if(headerName != null){
				// Names are lower-cased so that Content-Type and content-type share one list; a
				// null name is kept under the null key.
				headerName = headerName.toLowerCase();
			}
			List values = (List) headers.get(headerName);
			if(values == null){
				values = new ArrayList();
				headers.put(headerName, values);
			}
			values.add(headerValue);
		}
	}
}
