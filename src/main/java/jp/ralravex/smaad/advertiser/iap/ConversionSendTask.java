/*
 * Runs on a background thread to record one IAP conversion and then push every unsent log through
 * SPIAPManager.sendLog.
 */
package jp.ralravex.smaad.advertiser.iap;

import android.content.Context;

import jp.ralravex.smaad.advertiser.iap.db.IapLogDb;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.TableHelper;

final class ConversionSendTask implements Runnable {
	final Context context;
	final int count;
	ConversionSendTask(Context context, int count) {
		this.context = context;
		this.count = count;
	}

	@Override
	public void run() {
		IapLogDb db = null;
		try {
			long date = System.currentTimeMillis();
			db = new IapLogDb(this.context);
			// Only counts from 1 to 10 are stored. A count of 0 or 11 adds nothing, yet the
			// pending logs are still sent.
			if(1<=this.count&&this.count<=10) {
				db.insert(SPIAPManager.createConversionModel(date, this.count));
			}
			SPIAPManager.sendLog(this.context, db);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			// Reached even when the insert or the sending throws, so the helper is closed on every
			// path.
			TableHelper.closeQuietly(db);
		}
	}
}
