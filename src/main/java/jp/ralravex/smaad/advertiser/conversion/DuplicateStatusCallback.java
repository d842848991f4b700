/*
 * Response listener for the duplicate-conversion check. It writes its verdict into slot 0 of an
 * array the caller supplies, and isAlreadyConversion reads that slot after the request returns.
 * Errors and non-200 responses leave the slot untouched.
 */
package jp.ralravex.smaad.advertiser.conversion;

import java.net.HttpURLConnection;

import jp.ralravex.smaad.util.StringUtil;
import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;

final class DuplicateStatusCallback implements ResponseListener {
    final int[] statusHolder;

    DuplicateStatusCallback(int[] statusHolder) {
        this.statusHolder = statusHolder;
    }

    @Override
    public void onError(Exception ex) {
    }

    @Override
    public void onResponse(TextStream data) {
        if (data.statusCode == HttpURLConnection.HTTP_OK) {
            String result = data.readText("UTF-8");

            if (!StringUtil.isEmpty(result)) {
                // Only the first character counts: "1" stores 1 and "0" stores 0, while "2" or any
                // other text keeps the caller's initial value, which is 2 in isAlreadyConversion.
                if (result.startsWith("1")) {
                    // already converted
                    this.statusHolder[0] = 1;
                } else if (result.startsWith("0")) {
                    // not converted
                    this.statusHolder[0] = 0;
                } else if (result.startsWith("2")) {
                    // keeps the initial status
                }
            }
        }
    }
}
