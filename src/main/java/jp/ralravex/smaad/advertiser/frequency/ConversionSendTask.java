/*
 * Records one frequency conversion and then uploads pending logs on a background thread. If
 * tracking is still enabled, a row is written first; then every unsent row is sent in order. If
 * tracking has been disabled, the task checks whether the finish flag can be set. The database is
 * closed in every case, including after an exception.
 */
package jp.ralravex.smaad.advertiser.frequency;

import android.content.Context;

import jp.ralravex.smaad.advertiser.frequency.db.FrequencyLogDb;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.TableHelper;
import jp.ralravex.smaad.util.prefs.Preferences;

final class ConversionSendTask implements Runnable{

	final Context context;
	
	ConversionSendTask(Context context) {
		this.context = context;
	}
	@Override
	public void run() {
		FrequencyLogDb mManager = null;
		try {
			final long now = System.currentTimeMillis();
			mManager = new FrequencyLogDb(context);

			// Writing the row before sending means that a failed upload leaves it queued for a
			// later run.
			if (SPFrequencyManager.isEnableConversion(context)) {
				// 送信前にDBに送信ログを残しておく
				mManager.insert(SPFrequencyManager
						.createConversionModel(context, now));
			}

			SPFrequencyManager.sendLog(context, mManager);

			// Once tracking is disabled, the finish flag is set only after sendLog has drained the
			// queue.
			if (Preferences.getBoolean(context,
					"smaad_disable_frequency_conversion", false)) {
				// 無効化済みなら終了できるか確認する
				SPFrequencyManager.setFinish(context, mManager);
			}
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			TableHelper.closeQuietly(mManager);
		}
	
	}

}
