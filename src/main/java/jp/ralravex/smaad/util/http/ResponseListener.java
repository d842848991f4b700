/*
 * Callback for a request's outcome: a TextStream response or the exception raised.
 */
package jp.ralravex.smaad.util.http;

import jp.ralravex.smaad.util.text.TextStream;

public interface ResponseListener {
	public void onResponse(TextStream response);

	public void onError(Exception e);
}
