/*
 * Counts app conversions and reports each count to the conversion-count endpoint, for at most 31
 * conversions. Public entry points first check the global conversion flags and then start a
 * minimum-priority thread running a task. The task stores a numbered row and calls sendLog, which
 * uploads unsent rows in order until one fails. Shared preferences hold the counter, a disable
 * flag that stops new rows, and a finish flag that stops all sending once nothing is left unsent.
 */
package jp.ralravex.smaad.advertiser.frequency;

import android.content.Context;
import android.database.Cursor;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.frequency.db.FrequencyLogDb;
import jp.ralravex.smaad.advertiser.frequency.db.model.ConversionLog;
import jp.ralravex.smaad.endpoint.AdUrls;
import jp.ralravex.smaad.endpoint.SdkProduct;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.http.HttpFetcher;
import jp.ralravex.smaad.util.prefs.Preferences;

public final class SPFrequencyManager implements SAINoProguard {

	/**
	 * Takes the next counter value, so each call advances the stored counter even if the row is
	 * never inserted.
	 */
	static ConversionLog createConversionModel(Context context, long timestamp) {
		ConversionLog model = new ConversionLog();
		model.setConversionNumber(nextConversionNumber(context));
		model.setConversionDate(timestamp);
		model.setStatus(0);
		return model;
	}

	/**
	 * 頻度トラッキングを有効化するかどうか.
	 */
	static boolean isEnableConversion(Context context) {
		if (!Preferences.getBoolean(context,
				"smaad_disable_frequency_conversion", false)) {
			final int numberCount = Preferences.getInt(context,
					"smaad_frequency_conversion_number", 0);
			// Example: a counter of 30 returns true, and the conversion becomes number 31. The
			// next check sees 31, sets the disable flag and returns false, so only numbers 1 to 31
			// are ever logged.
			if (numberCount >= 31) {
				// 31回目のconversion後にdisableにする
				Preferences.putBoolean(context,
						"smaad_disable_frequency_conversion", true);
			} else {
				// conversionしてまだ31回にいかない
				return true;
			}
		}
		return false;
	}

	/**
	 * Synchronized so that two threads cannot read the same counter and issue duplicate numbers.
	 */
	private static synchronized int nextConversionNumber(Context context) {
		int number = Preferences.getInt(context,
				"smaad_frequency_conversion_number", 0);
		number++;
		Preferences.putInt(context, "smaad_frequency_conversion_number",
				number);
		return number;
	}

	/**
	 * FrequencyConversionの送信
	 */
	public static void sendConversion(Context context) {
		// Sending happens only when conversion is enabled, the finish flag is unset, and the
		// initial conversion has ended.
		if (!SPConversionManager.isDisableConversion(context)
				// 31回目で終了
				&& !Preferences.getBoolean(context,
						"smaad_finish_frequency_conversion", false)
				// 初回起動分終了
				&& SPConversionManager.isEndedInitConversion(context)) {

			Thread thread = new Thread(new ConversionSendTask(context));
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Synchronized so that the send task and the unsent-log task never upload the same rows at
	 * once.
	 */
	static synchronized void sendLog(Context context, FrequencyLogDb manager) {
		Cursor c = null;

		c = manager.queryUnsent();
		// A failed query yields null, which is treated as nothing to send.
		if (c == null) {// not found
			return;
		}

		try {
			if (c.moveToFirst()) {
				// A one-element array lets the callback report failure back into this loop.
				final boolean[] sendStatus = new boolean[] { true };
				do {
					ConversionLog model = manager.readModel(c);
					try {
						final String url = AdUrls.buildUrl(context,
								SdkProduct.Advertiser, AdUrls.getConversionCountUrl(), 
								new String[] {"uu",
								SPConversionManager.getUID(context) },
								new String[] { "count",
								String.valueOf(model.getConversionNumber()) }
						).toString();
						// run() is called directly, so the request finishes on this thread before
						// the status is checked.
						new HttpFetcher(url, AdUrls.createMap(context),
										15000,
										15000,
										new SendResultCallback(manager, model, context,
														sendStatus)).run();
					} catch (Exception e) {
						Logger.debug(e);
					}
					// The first failure stops the loop, so later rows keep their order for the
					// next attempt.
					if (sendStatus[0] == false) {// 送信失敗
						if (Preferences.getBoolean(context,
								"smaad_finish_frequency_conversion", false)) {
							// After a 403 has set the finish flag, the remaining rows are
							// discarded because they will never be sent.
							manager.deleteAll();
						}
						break; // end loop
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			Logger.debug(e);
		} finally {
			FrequencyLogDb.closeCursor(c);
		}
	}

	/**
	 * 未送信分の送信
	 */
	public static void sendUnsentLog(Context context) {
		if (!SPConversionManager.isDisableConversion(context)
				// 31回目で終了
				&& !Preferences.getBoolean(context,
						"smaad_finish_frequency_conversion", false)
				// 初回起動分終了
				&& SPConversionManager.isEndedInitConversion(context)) {

			Thread thread = new Thread(new UnsentLogSendTask(context));
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * 未送信分がないことが確認できれば終了フラグをセット
	 */
	static void setFinish(Context context, FrequencyLogDb manager) {
		Cursor c = null;
		try {
			c = manager.queryUnsent();
			// The finish flag is set only when no unsent rows remain; if anything throws, the flag
			// stays unset.
			if (c.getCount() == 0) {
				Preferences.putBoolean(context, "smaad_finish_frequency_conversion", true);
			}
		} catch (Exception e) {
			Logger.debug(e);
		}
		finally {
			FrequencyLogDb.closeCursor(c);
		}
	}
}
