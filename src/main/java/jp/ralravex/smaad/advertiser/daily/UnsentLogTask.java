/*
 * Background job started by SPDailyManager.sendUnsentLog that opens the daily log database and
 * lets sendLog send today's pending records and drop older ones. It closes the database even when
 * an exception is thrown.
 */
package jp.ralravex.smaad.advertiser.daily;

import android.content.Context;

import jp.ralravex.smaad.advertiser.daily.db.DailyLogDatabase;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.TableHelper;

final class UnsentLogTask implements Runnable {
	final Context context;

	UnsentLogTask(final Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// デイリーコンバージョンのログDBへのアクセスオブジェクト
		DailyLogDatabase dailyLogStore = null;
		try {
			dailyLogStore = new DailyLogDatabase(context);
			// 未送信ログの送信
			SPDailyManager.sendLog(context, dailyLogStore);
		} catch (final Exception e) {
			Logger.debug(e);
		} finally {
			TableHelper.closeQuietly(dailyLogStore);
		}
	}
}
