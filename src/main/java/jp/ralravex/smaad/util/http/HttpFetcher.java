/*
 * Performs one HTTP GET when run, with the given headers and timeouts, and hands the result to a
 * ResponseListener as a TextStream or an exception. On GINGERBREAD and later it uses
 * HttpURLConnection. Below that it uses an Apache HttpClient from
 * TrustAllSocketFactory.createHttpClient. The URL is normalized once, in the constructor.
 */
package jp.ralravex.smaad.util.http;

import android.os.Build;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import jp.ralravex.smaad.util.text.TextStream;
import jp.ralravex.smaad.util.Logger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpFetcher extends BaseRequest {
	private String url = null;
	private Map headers = null;
	/**
	 * Millisecond defaults, kept only by the three-argument constructor.
	 */
	private int connectTimeout = 10000;
	private int readTimeout = 30000;
	private ResponseListener listener = null;

	public HttpFetcher(String url, Map headers, int connectTimeout, int readTimeout, ResponseListener listener) {
		this.url = normalizeUrl(url);
		this.headers = headers;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.listener = listener;
	}

	public HttpFetcher(String url, Map headers, ResponseListener listener) {
		this.url = normalizeUrl(url);
		this.headers = headers;
		this.listener = listener;
	}

	@Override
	public void run() {
		// A null url also lands here, because normalizeUrl returns its null input.
		if (url == null || url.length() == 0) {
			if (listener != null) {
				listener.onError(new Exception("url is empty."));
			}
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			HttpURLConnection connection = null;
			try {
				URL httpUrl = new URL(this.url);
				connection = (HttpURLConnection) httpUrl.openConnection();
				connection.setUseCaches(false);
				connection.setDefaultUseCaches(false);
				connection.setConnectTimeout(this.connectTimeout);
				connection.setReadTimeout(this.readTimeout);

				if (headers != null) {
					for (Object entry : headers.entrySet()) {
						// Keys and values must be Strings. Any other type throws
						// ClassCastException here, which the catch reports through onError.
						Map.Entry<String, String> pair = (Map.Entry<String, String>) entry;
						connection.addRequestProperty(pair.getKey(), pair.getValue());
					}
				}

				connection.connect();

				TextStream response = toResponse(connection);
				if (listener != null) {
					// The connection is disconnected in finally right after onResponse returns, so
					// the listener must read response.input before returning. An exception thrown
					// by onResponse is also caught and passed to onError.
					listener.onResponse(response);
				}
			} catch (Exception e) {
				if (listener != null) {
					listener.onError(e);
				}
			} finally {
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
						Logger.debug(e);
					}
				}
			}
		} else {
			HttpClient httpClient = null;
			try {
				httpClient = TrustAllSocketFactory.createHttpClient(connectTimeout, readTimeout);
				HttpParams params = httpClient.getParams();
				// Set again because createHttpClient can fall back to a client built without these
				// timeouts.
				HttpConnectionParams.setConnectionTimeout(params, this.connectTimeout);
				HttpConnectionParams.setSoTimeout(params, this.readTimeout);
				HttpGet get = new HttpGet(this.url);
				if (headers != null) {
					for (Object entry : headers.entrySet()) {
						Map.Entry<String, String> pair = (Map.Entry<String, String>) entry;
						get.addHeader(pair.getKey(), pair.getValue());
					}
				}
				TextStream response = toResponse(httpClient.execute(get));
				if (listener != null) {
					listener.onResponse(response);
				}
			} catch (Exception e) {
				if (listener != null) {
					listener.onError(e);
				}
			} finally {
				if (httpClient != null) {
					try {
						httpClient.getConnectionManager().shutdown();
					} catch (Exception e) {
						Logger.debug(e);
					}
				}
			}
		}
	}
}
