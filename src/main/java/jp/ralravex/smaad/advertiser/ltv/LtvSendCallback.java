/*
 * Handles the HTTP result of sending one stored LTV row. It deletes the row on success and reports
 * failure through a one-element flag array shared with the loop in SPLTVManager.sendLog, which
 * stops after a send that clears the flag.
 */
package jp.ralravex.smaad.advertiser.ltv;

import android.content.Context;

import java.net.HttpURLConnection;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.ltv.db.LtvLogDatabase;
import jp.ralravex.smaad.advertiser.ltv.state.LtvState;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;
import jp.ralravex.smaad.util.prefs.Preferences;

final class LtvSendCallback implements ResponseListener {

    final LtvLogDatabase database;

    final LtvState model;

    final Context context;

    /**
     * This array is shared with the caller. This class only ever sets its element to false: on an
     * error, on a non-200 status, or on a finishing response.
     */
    final boolean[] sent;

    LtvSendCallback(final LtvLogDatabase database, final LtvState model,
            final Context context, final boolean[] sent) {
        this.database = database;
        this.model = model;
        this.context = context;
        this.sent = sent;
    }

    @Override
    public void onError(final Exception e) {
        sent[0] = false;
        Logger.debug("failed to send ltv.", e);
    }

    @Override
    public void onResponse(final TextStream stream) {
        if (stream.statusCode == HttpURLConnection.HTTP_OK) {
            // The row is deleted as soon as the status is 200, before the body is read, so it is
            // not resent.
            database.deleteLog(model);

            final String responseText = stream.readText("UTF-8");
            if ((SPConversionManager.isEndedInitConversion(context)) || (SPConversionManager.isDisableConversion(context))) {
                // This is checked only after the initial conversion has ended or been disabled. A
                // body starting with "2" sets the finish flag, stops the loop and empties the
                // whole table.
                if (responseText.startsWith("2")) {
                    Logger.debug("no ltv user");
                    sent[0] = false;
                    Preferences.putBoolean(context,
                            "smaad_finish_ltv_conversion",
                            true);
                    database.clearLogs();
                    return;
                }
            }
            Logger.debug("success ltv:" + model.getScene());
        } else {
            sent[0] = false;
        }
    }

}
