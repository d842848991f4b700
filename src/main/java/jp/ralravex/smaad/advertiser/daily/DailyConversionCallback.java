/*
 * Receives the HTTP result of one daily conversion send made by SPDailyManager.sendLog and reports
 * back through a shared one-element boolean array. A 200 response deletes that record from the log
 * database. Any other status, or an exception, sets flag[0] to false, which tells sendLog to stop
 * its loop. A 403 also marks daily conversion finished when the initial conversion has ended or
 * conversion is disabled.
 */
package jp.ralravex.smaad.advertiser.daily;

import android.content.Context;

import java.net.HttpURLConnection;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.daily.db.DailyLogDatabase;
import jp.ralravex.smaad.advertiser.daily.db.model.DailyConversionRecord;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.http.ResponseListener;
import jp.ralravex.smaad.util.text.TextStream;
import jp.ralravex.smaad.util.prefs.Preferences;

/**
 * デイリーコンバージョンのコールバック
 */
final class DailyConversionCallback implements ResponseListener {

	final DailyConversionRecord dailyConversion;
	final DailyLogDatabase dailyLogStore;
	final Context context;
	/**
	 * One-element array shared with sendLog across every record of one call, so a false written
	 * here is seen by the caller after the request returns.
	 */
	final boolean[] flag;

	/**
	 * 値のセット
	 * @param dailyConversion モデル
	 * @param dailyLogStore 保存ストアDB
	 * @param context コンテキスト
	 * @param flag 送信制御
	 */
	DailyConversionCallback(final DailyConversionRecord dailyConversion, final DailyLogDatabase dailyLogStore, final Context context, final boolean[] flag) {
		this.dailyConversion = dailyConversion;
		this.dailyLogStore = dailyLogStore;
		this.context = context;
		this.flag = flag;
	}

	@Override
	public void onResponse(final TextStream result) {
		switch (result.statusCode) {
		case HttpURLConnection.HTTP_OK:
			Logger.debug("success daily conversion:" + dailyConversion.getConversionNumber());
			// 成功したタイミングでデータを削除する
			dailyLogStore.deleteRecord(dailyConversion);
			break;
		case HttpURLConnection.HTTP_FORBIDDEN:
			// 初回転換済みか無効の場合
			if (SPConversionManager.isEndedInitConversion(context) || SPConversionManager.isDisableConversion(context)) {
				// Once this is set, sendConversion and sendUnsentLog return early, and sendLog
				// clears every stored record when it stops.
				Preferences.putBoolean(context, "smaad_finish_daily_conversion", true);
			}
			// fall through
		default:
			flag[0] = false;
			break;
		}
	}

	@Override
	public void onError(final Exception e) {
		flag[0] = false;
		Logger.debug("failed to send daily.", e);
	}
}
