/*
 * Background job started by SPDailyManager.sendConversion that stores and sends the daily
 * conversion. If the initial conversion is not yet done, it first calls SPSmaad.onResume and waits
 * 60 seconds. It then compares NTP-based dates, stores a new record when isEnableConversion
 * allows, and sends pending records through sendLog. Finally it marks daily conversion finished if
 * the freeze flag is set and no unsent logs remain.
 */
package jp.ralravex.smaad.advertiser.daily;

import android.content.Context;

import jp.ralravex.smaad.advertiser.SPSmaad;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.daily.db.DailyLogDatabase;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.TextUtil;
import jp.ralravex.smaad.util.ntp.NtpTime;
import jp.ralravex.smaad.util.prefs.Preferences;
import jp.ralravex.smaad.util.sqlite.TableHelper;

/**
 * デイリーコンバージョンのタスク
 */
final class DailyConversionTask implements Runnable {
	final Context context;

	/**
	 * 値のセット
	 *
	 * @param context
	 *            コンテキスト
	 */
	DailyConversionTask(final Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		// 初回コンバージョン終了確認
		if (SPConversionManager.isEndedInitConversion(context) == false) {
			final SPSmaad spSmaad = new SPSmaad(context);

			// 再開処理
			spSmaad.onResume();

			// 60秒スリープ
			try {
				// Blocks this minimum-priority worker thread for 60 seconds before the date
				// checks; an interruption is only logged and the task continues.
				Thread.sleep(60000);
			} catch (final Exception e) {
				Logger.debug("sleep", e);
			}
		}

		// コンバージョンログDBへのアクセスオブジェクト
		DailyLogDatabase dailyLogStore = null;
		try {
			final long time = NtpTime.fetchNtpTime();
			final String formatFirstDate = NtpTime.formatDate(SPConversionManager.getLaunchedConversionDate(context));
			final int firstDay = TextUtil.parseInt(formatFirstDate);
			final int today = TextUtil.parseInt(NtpTime.formatDate(time));
			// 初回転換日が同日の場合
			if (today - firstDay <= 0) {
				Logger.debug("same initial conversion day");
				return;
			}

			dailyLogStore = new DailyLogDatabase(context);

			// 送信すべきならログの保存
			if (SPDailyManager.isEnableConversion(context, time)) {
				dailyLogStore.insertRecord(SPDailyManager.createConversionModel(context, time));
			}

			// 過去のログを送信
			SPDailyManager.sendLog(context, dailyLogStore);

			// 凍結フラグが立っている場合
			if (Preferences.getBoolean(context, "smaad_disable_daily_conversion", false)) {
				SPDailyManager.setFinish(context, dailyLogStore);
			}
		} catch (final Exception e) {
			Logger.debug(e);
		} finally {
			// Runs on every exit path, including the early return above and exceptions from the
			// NTP fetch or date parsing.
			TableHelper.closeQuietly(dailyLogStore);
		}
	}
}
