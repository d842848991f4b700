/*
 * Interprets the server reply to one IAP conversion send. It reports back through a shared
 * one-element flag whether sendLog should go on to the next log.
 */
package jp.ralravex.smaad.advertiser.iap;

import java.net.HttpURLConnection;

import jp.ralravex.smaad.advertiser.iap.db.IapLogDb;
import jp.ralravex.smaad.advertiser.iap.purchase.PurchaseLog;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;

final class ConversionResponseHandler implements ResponseListener {
	final IapLogDb database;
	final PurchaseLog conversion;
	/**
	 * Shared with the sendLog loop, which reads element 0 right after each fetch. The array lets
	 * this handler change a value the caller still holds.
	 */
	final boolean[] continued;
	ConversionResponseHandler(IapLogDb database, PurchaseLog conversion, boolean[] continued) {
		this.database = database;
		this.conversion = conversion;
		this.continued = continued;
	}

	@Override
	public void onResponse(TextStream ts) {
		// HTTP 200 removes the sent log and leaves the flag true. 403 also removes the log but
		// stops the loop. Any other status keeps the row for a later attempt and stops the loop.
		switch (ts.statusCode) {
		case HttpURLConnection.HTTP_OK:
			this.database.delete(this.conversion);
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			this.database.delete(this.conversion);
			// falls through: the log is dropped and sending stops
		default:
			this.continued[0] = false;
			break;
		}
	}

	@Override
	public void onError(Exception e) {
		this.continued[0] = false;
		Logger.debug("failed to send AP.", e);
	}
}
