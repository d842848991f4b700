/*
 * Decides, records and sends daily conversions, keeping its state in preferences: a freeze flag, a
 * finish flag, the last send date and a running count. sendConversion and sendUnsentLog each check
 * the disable and finish flags, then start a minimum-priority thread running DailyConversionTask
 * or UnsentLogTask. Those tasks call isEnableConversion and createConversionModel to store a
 * record. sendLog then sends today's records one by one, and setFinish sets the finish flag once
 * nothing is left unsent.
 */
package jp.ralravex.smaad.advertiser.daily;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.daily.db.DailyLogDatabase;
import jp.ralravex.smaad.advertiser.daily.db.model.DailyConversionRecord;
import jp.ralravex.smaad.endpoint.AdUrls;
import jp.ralravex.smaad.endpoint.SdkProduct;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.TextUtil;
import jp.ralravex.smaad.util.http.HttpFetcher;
import jp.ralravex.smaad.util.ntp.NtpTime;
import jp.ralravex.smaad.util.prefs.Preferences;

/**
 * デイリーコンバージョンの送信マネージャー
 */
public final class SPDailyManager implements SAINoProguard {

	/**
	 * コンバージョンモデルの作成
	 *
	 * @param context
	 *            コンテキスト
	 * @param time
	 *            現在日時
	 * @return 生成されたモデル
	 */
	static DailyConversionRecord createConversionModel(final Context context, final long time) {
		final DailyConversionRecord dailyConversion = new DailyConversionRecord();

		// Each model takes the next persisted number, so counts keep rising across runs: the first
		// ever is 1, the next 2.
		dailyConversion.setConversionNumber(nextConversionNumber(context));
		dailyConversion.setConversionDate(time);
		// Status 0 marks a newly created record.
		dailyConversion.setStatus(0);

		return dailyConversion;
	}

	/**
	 * デイリーコンバージョンが有効かどうか判定する。 <br>
	 * 以下の項目をチェックする。 <br>
	 * ・凍結フラグが解除されているか <br>
	 * ・同じ日に既に送信していないか <br>
	 * ・初回転換日から三十日以内かどうか <br>
	 *
	 * @param context
	 *            Context
	 * @param time
	 *            現在日時
	 * @return 送信可能かどうか
	 */
	static synchronized boolean isEnableConversion(final Context context, final long time) {
		// 凍結フラグが立っている場合
		if (Preferences.getBoolean(context, "smaad_disable_daily_conversion", false)) {
			Logger.debug("disable daily conversion");
			return false;
		}

		// 一日に一度チェック // 同じ日にもらったらfalse
		final String currentDate = NtpTime.formatDate(time);
		final String preDate = Preferences.getString(context, "smaad_daily_conversion_before_monthday", "");
		// Dates are compared as parsed integers, so a date at or before the last stored send date
		// is rejected. An empty stored value means nothing has been sent yet.
		if (preDate.length() > 0 && TextUtil.parseInt(currentDate) <= TextUtil.parseInt(preDate)) {
			Logger.debug("same before daily conversion"); // 同じ日にデイリーコンバージョンを送信済み
			return false;
		}

		// 初回転換日を取得
		final long firstDate = SPConversionManager.getLaunchedConversionDate(context);
		if (firstDate > 0) {
			// 初回転換日より30日を超えた場合
			if ((time - firstDate) / (24 * 60 * 60 * 1000L) > 30) {
				Preferences.putBoolean(context, "smaad_disable_daily_conversion", true);
				Logger.debug("over 31 day from initial conversion");
				return false;
			}
		}

		// The date is saved when the check passes, not after a send. A second call on the same day
		// therefore returns false even if the send fails, and the stored record is retried by
		// sendLog instead.
		Preferences.putString(context, "smaad_daily_conversion_before_monthday", NtpTime.formatDate(time));
		return true;
	}

	/**
	 * 次のコンバージョン回数を取得
	 *
	 * @param context
	 *            Context
	 * @return 次回のコンバージョン回数
	 */
	private static synchronized int nextConversionNumber(final Context context) {
		// Read, increment and write happen under the class lock, so two concurrent callers of this
		// method cannot get the same number.
		final int next = Preferences.getInt(context, "smaad_daily_conversion_number", 0) + 1;

		Preferences.putInt(context, "smaad_daily_conversion_number", next);

		return next;
	}

	/**
	 * コンバージョンの送信
	 *
	 * @param context
	 *            Context
	 */
	public static void sendConversion(final Context context) {
		if (SPConversionManager.isDisableConversion(context)) {
			Logger.debug("disable initial conversion");
			return;
		}

		// 終了フラグが立っている場合
		if (Preferences.getBoolean(context, "smaad_finish_daily_conversion", false)) {
			Logger.debug("finished daily conversion");
			return;
		}

		final Thread t = new Thread(new DailyConversionTask(context));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * 送信が完了していないログを送信
	 *
	 * @param context
	 *            Context
	 * @param dailyLogStore
	 *            ログ保存DBへのアクセスオブジェクト
	 */
	static synchronized void sendLog(final Context context, final DailyLogDatabase dailyLogStore) {
		// Only records whose date matches today's NTP date are sent; records from other days are
		// deleted in the loop.
		final String now_date = NtpTime.formatDate(NtpTime.fetchNtpTime());
		final Cursor c = dailyLogStore.getUnsentLogs();
		if (c == null) {
			return;
		}
		try {
			if (c.moveToFirst()) {
				// Created once per call and passed to every callback, so a failure on any record
				// ends the loop.
				final boolean[] flag = new boolean[] { true };
				do {
					final DailyConversionRecord dailyConversion = dailyLogStore.readRecord(c);
					final String lc_date = NtpTime.formatDate(dailyConversion.getConversionDate());
					// 違う日の投げれなかったコンバージョンは削除
					if (now_date.equals(lc_date) == false) {
						dailyLogStore.deleteRecord(dailyConversion);
						continue;
					}

					try {
						final Uri url = AdUrls.buildUrl(context, SdkProduct.Advertiser, AdUrls.getConversionDailyUrl(),
								new String[] { "uu", SPConversionManager.getUID(context) },
								new String[] { "count", String.valueOf(dailyConversion.getConversionNumber()) });
						Logger.debug(url.toString());
						// Both timeout arguments are 15000, and flag is read right after run()
						// returns, so the stop check below depends on the callback having run by
						// then.
						new HttpFetcher(url.toString(), AdUrls.createMap(context), 15000, 15000,
								new DailyConversionCallback(dailyConversion, dailyLogStore, context, flag)).run();
					} catch (final Exception e) {
						Logger.debug(e);
					}

					// 停止
					if (flag[0] == false) {
						// 終了フラグが立っている場合
						if (Preferences.getBoolean(context, "smaad_finish_daily_conversion", false)) {
							dailyLogStore.clearRecords();
						}
						return;
					}
				} while (c.moveToNext());
			}
		} catch (final Exception e) {
			Logger.debug(e);
		} finally {
			DailyLogDatabase.closeCursor(c);
		}
	}

	/**
	 * 送信が完了していないログを送信
	 *
	 * @param context
	 *            Context
	 */
	public static void sendUnsentLog(final Context context) {
		if (SPConversionManager.isDisableConversion(context)) {
			return;
		}

		// 終わりフラグがたってる場合
		if (Preferences.getBoolean(context, "smaad_finish_daily_conversion", false)) {
			return;
		}

		final Thread t = new Thread(new UnsentLogTask(context));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * 有効終了の設定
	 *
	 * @param context
	 *            Context
	 * @param dailyLogStore
	 *            保存ストアDB
	 */
	static void setFinish(final Context context, final DailyLogDatabase dailyLogStore) {
		Cursor c = null;
		try {
			// 未送信のログがない場合に終了フラグを設定
			c = dailyLogStore.getUnsentLogs();
			// If getUnsentLogs returns null, the resulting exception is caught and logged, and the
			// finish flag stays unset.
			if (c.getCount() == 0) {
				Preferences.putBoolean(context, "smaad_finish_daily_conversion", true);
			}
		} catch (final Exception e) {
			Logger.debug(e);
		} finally {
			DailyLogDatabase.closeCursor(c);
		}
	}
}
