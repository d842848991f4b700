/*
 * Shared helpers for request runners. normalizeUrl rebuilds a URL from its parsed parts, and
 * queryParameterNames lists query names on any API level. The two toResponse methods copy status,
 * length, body stream and every header value into a TextStream, from either an HttpURLConnection
 * or an Apache HttpResponse. Subclasses supply run.
 */
package jp.ralravex.smaad.util.http;

import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.ralravex.smaad.util.text.TextStream;
import jp.ralravex.smaad.util.StringUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public abstract class BaseRequest implements Runnable {
	/**
	 * URLを分解し、クエリパラメータを付け直して再構築したURLを返す
	 */
	protected String normalizeUrl(String url) {
		try {
			Uri uri = Uri.parse(url);
			Uri.Builder builder = Uri.EMPTY.buildUpon();

			builder.scheme(uri.getScheme());
			builder.authority(uri.getAuthority());
			builder.path(uri.getPath());

			// Each name's values are appended together, so names keep their first-seen order with
			// their values grouped. For example, with the manual split below, x=1&y=2&x=3 becomes
			// x=1&x=3&y=2.
			for (String name : (List<String>) queryParameterNames(uri)) {
				List<String> values = uri.getQueryParameters(name);

				if (values != null) {
					for (String value : values) {
						builder.appendQueryParameter(name, value);
					}
				}
			}
			builder.fragment(uri.getFragment());
			url = builder.toString();
		} catch (Exception e) {
		}

		// If parsing or rebuilding throws, the url passed in is returned unchanged, so a null url
		// comes back as null.
		return url;
	}

	protected List queryParameterNames(Uri uri) {
		List names = new ArrayList();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			names.addAll(uri.getQueryParameterNames());
		} else {
			// getQueryParameterNames が使えないのでクエリを自前で分解する
			String query = uri.getQuery();

			if (StringUtil.isEmpty(query) == false) {
				for (String pair : query.split(Pattern.quote("&"))) {
					int i = pair.indexOf('=');

					if (i != -1) {
						// Only the text before the first '=' is the name; a pair without '='
						// counts as a name with no value.
						pair = pair.substring(0, i);
					}

					if (names.contains(pair) == false) {
						names.add(pair);
					}
				}
			}
		}

		return names;
	}

	protected TextStream toResponse(HttpURLConnection conn) throws IOException {
		TextStream response = new TextStream();
		response.statusCode = conn.getResponseCode();
		response.lastModified = conn.getLastModified();
		response.expiration = conn.getExpiration();
		response.contentLength = conn.getContentLength();

		try {
			// getInputStream throws for error statuses, so the body is then taken from
			// getErrorStream. If that also fails, input stays unset.
			response.input = conn.getInputStream();
		} catch (Exception e) {
			try {
				response.input = conn.getErrorStream();
			} catch (Exception e2) {
			}
		}

		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			for (String value : header.getValue()) {
				response.addHeader(header.getKey(), value);
			}
		}

		return response;
	}

	protected TextStream toResponse(HttpResponse res) throws IOException {
		TextStream response = new TextStream();
		response.statusCode = res.getStatusLine().getStatusCode();
		response.contentLength = res.getEntity().getContentLength();
		response.input = res.getEntity().getContent();

		for (Header header : res.getAllHeaders()) {
			response.addHeader(header.getName(), header.getValue());
		}

		return response;
	}
}
