/*
 * Records whether an HTTP request got a response into a shared one-element array owned by the
 * caller.
 */
package jp.ralravex.smaad.util;

import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;

final class TimeCallback implements ResponseListener {
    final boolean[] result;

    TimeCallback(boolean[] result) {
        this.result = result;
    }

    @Override
    public void onError(Exception ex) {
        // Sets false on error, so an error after an earlier response would clear the flag.
        result[0] = false;
    }

    @Override
    public void onResponse(TextStream textStream) {
        result[0] = true;
    }
}
