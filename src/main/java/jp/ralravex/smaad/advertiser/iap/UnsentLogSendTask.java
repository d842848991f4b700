/*
 * Background job that opens the IAP log database and sends every pending log through
 * SPIAPManager.sendLog without adding a new one. It closes the helper in finally, even if sending
 * throws.
 */
package jp.ralravex.smaad.advertiser.iap;

import android.content.Context;

import jp.ralravex.smaad.advertiser.iap.db.IapLogDb;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.TableHelper;

final class UnsentLogSendTask implements Runnable {
	final Context context;
	UnsentLogSendTask(Context context) {
		this.context = context;
	}
	@Override
	public void run() {
		IapLogDb db = null;
		try {
			db = new IapLogDb(this.context);
			SPIAPManager.sendLog(this.context, db);
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			TableHelper.closeQuietly(db);
		}
	}
}
