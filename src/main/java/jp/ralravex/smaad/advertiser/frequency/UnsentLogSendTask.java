/*
 * Retries upload of queued conversion rows on a background thread without creating a new one, and
 * closes the database afterwards even if sending throws.
 */
package jp.ralravex.smaad.advertiser.frequency;

import android.content.Context;

import jp.ralravex.smaad.advertiser.frequency.db.FrequencyLogDb;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.TableHelper;

final class UnsentLogSendTask implements Runnable{

	final Context context;
	
	UnsentLogSendTask(Context context) {
		this.context = context;
	}
	@Override
	public void run() {
		FrequencyLogDb manager = null;
		try {
			manager = new FrequencyLogDb(context);
			SPFrequencyManager.sendLog(context, manager);
		} catch (Exception e) {
			Logger.debug(e);
		}finally {
			TableHelper.closeQuietly(manager);
		}
	}

}
