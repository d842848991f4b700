/*
 * Response listener for the referrer conversion request that conversionReferrer sends; it records
 * the outcome in stored flags. A 200 response marks the initial conversion as ended, and later
 * launches stop at that flag. An exception or any other status sets the disable flag instead, so
 * checkAfterLaunchConversion refuses further conversions.
 */
package jp.ralravex.smaad.advertiser.conversion;

import java.net.HttpURLConnection;

import jp.ralravex.smaad.advertiser.conversion.state.ConversionState;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.TextUtil;
import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;

final class ReferrerCallback implements ResponseListener {
    final ConversionState parameter;

    ReferrerCallback(ConversionState parameter) {
        this.parameter = parameter;
    }

    @Override
    public void onError(Exception ex) {
        // data set
        SPConversionManager.setDisableConversion(this.parameter.getContext(), true);
        Logger.debug("failed to referer conversion.", ex);
    }

    @Override
    public void onResponse(TextStream data) {
        if (data.statusCode == HttpURLConnection.HTTP_OK) {
            Logger.debug("conversion success.");
            // data set
            SPConversionManager.setEndedInitConversion(this.parameter.getContext(), true);
        } else {
            // data set
            SPConversionManager.setDisableConversion(this.parameter.getContext(), true);
            Logger.debug(TextUtil.join("failed to referer conversion[", String.valueOf(data.statusCode), "]."));
        }
    }

}
