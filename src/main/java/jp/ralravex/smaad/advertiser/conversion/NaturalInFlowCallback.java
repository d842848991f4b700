/*
 * Response listener for the natural-inflow check. It sets slot 0 of a boolean array the caller
 * supplies to true only when a 200 response body begins with "0". Errors, other statuses and other
 * bodies leave the slot as the caller set it.
 */
package jp.ralravex.smaad.advertiser.conversion;

import java.net.HttpURLConnection;

import jp.ralravex.smaad.util.StringUtil;
import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;

final class NaturalInFlowCallback implements ResponseListener {
    final boolean[] result;

    NaturalInFlowCallback(boolean[] result) {
        this.result = result;
    }

    @Override
    public void onError(Exception ex) {
    }

    @Override
    public void onResponse(TextStream data) {
        if (data.statusCode == HttpURLConnection.HTTP_OK) {
            String result = data.readText("UTF-8");

            if (!StringUtil.isEmpty(result)) {
                // "0" means natural in flow
                if (result.startsWith("0")) {
                    this.result[0] = true;
                }
            }
        }
    }

}
