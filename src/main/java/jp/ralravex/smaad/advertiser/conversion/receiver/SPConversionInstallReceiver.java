/*
 * Saves the install referrer delivered in the Intent's "referrer" extra to preferences, where
 * getInstallReferrer reads it back, and may then start the conversion send. SPSmaad.onCreate runs
 * only when no launch conversion is recorded yet and the "smaad_referrer_sending" preference is
 * true.
 */
package jp.ralravex.smaad.advertiser.conversion.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ralravex.smaad.advertiser.SPSmaad;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.prefs.Preferences;

public class SPConversionInstallReceiver extends BroadcastReceiver implements SAINoProguard {

	public static String getInstallReferrer(final Context context) {
		return Preferences.getString(context, "smaadInstallReferrer", null);
	}

	@Override
	public synchronized void onReceive(final Context context, final Intent intent) {
		if (intent == null || intent.hasExtra("referrer") == false) {
			return;
		}

		final String referrer = intent.getStringExtra("referrer");
		// The referrer is stored before either check below, so it is kept even when no conversion
		// is sent.
		Preferences.putString(context, "smaadInstallReferrer", referrer);

		Logger.debug("get referrer." + referrer);

		final SPSmaad smaad = new SPSmaad(context);

		// すでにコンバージョン済みの場合
		if (SPConversionManager.isLaunchedConversion(smaad.getConversionParameter())) {
			return;
		}

		// リファラー送信を許可しない場合
		if (Preferences.getBoolean(context, "smaad_referrer_sending", false) == false) {
			return;
		}

		Logger.debug("launch conversion from referrer.");

		// 送信処理
		smaad.onCreate();
	}
}
