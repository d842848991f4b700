/*
 * Handles the result of one conversion-count request for one log row. A 200 response deletes the
 * row. A 403 sets the finish flag and then falls through to failure. Any other status, or an
 * error, marks failure in the array shared with sendLog, which keeps the row and stops sending.
 */
package jp.ralravex.smaad.advertiser.frequency;

import android.content.Context;

import java.net.HttpURLConnection;

import jp.ralravex.smaad.advertiser.frequency.db.FrequencyLogDb;
import jp.ralravex.smaad.advertiser.frequency.db.model.ConversionLog;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;
import jp.ralravex.smaad.util.prefs.Preferences;

final class SendResultCallback implements ResponseListener{

	final FrequencyLogDb logDatabase;
	final Context context;
	/**
	 * The same array as in sendLog; only index 0 is written, and only ever set to false.
	 */
	final boolean[] succeeded;
	final ConversionLog conversionLog;
	
	SendResultCallback(FrequencyLogDb logDatabase, ConversionLog conversionLog, Context context, boolean[] succeeded) {
		this.logDatabase = logDatabase;
		this.conversionLog = conversionLog;
		this.context = context;
		this.succeeded = succeeded;
	}
	
	@Override
	public void onError(Exception e) {
		succeeded[0] = false;
		Logger.debug("failed to send frequency.",e);
	}

	@Override
	public void onResponse(TextStream result) {
		switch(result.statusCode) {
			case HttpURLConnection.HTTP_OK: // success
				logDatabase.delete(conversionLog);
				break;
			// No break here: after the finish flag is set, the default branch also records the
			// failure.
			case HttpURLConnection.HTTP_FORBIDDEN: // falls through
				Preferences.putBoolean(context, 
						"smaad_finish_frequency_conversion", true);
			default:
				succeeded[0] = false;
				break;
		}
	}

}
