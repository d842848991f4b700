/*
 * Entry points that start background threads to send IAP conversion logs to the advertiser
 * conversion endpoint. sendConversion records a new log and then sends; sendUnsentLog only retries
 * what is stored. Both hand off to sendLog, which walks the unsent rows and lets
 * ConversionResponseHandler decide, reply by reply, whether to delete the row and whether to
 * continue. Both entry points return without starting a thread while conversion is disabled or the
 * initial conversion has not ended.
 */
package jp.ralravex.smaad.advertiser.iap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.iap.db.IapLogDb;
import jp.ralravex.smaad.advertiser.iap.purchase.PurchaseLog;
import jp.ralravex.smaad.endpoint.AdUrls;
import jp.ralravex.smaad.endpoint.SdkProduct;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.http.HttpFetcher;
import jp.ralravex.smaad.util.prefs.Preferences;

/**
 * 成果ログを送信するためのクラスです。
 *
 */
public final class SPIAPManager implements SAINoProguard {
	static PurchaseLog createConversionModel(long date, int count) {
		PurchaseLog c = new PurchaseLog();
		c.setCount(count);
		c.setDate(date);
		c.setStatus(0);
		return c;
	}

	/**
	 * The finish preference blocks new conversions here. sendUnsentLog does not check it, so
	 * stored logs can still be sent after it is set.
	 */
	public static void sendConversion(Context context, int count) {
		if (SPConversionManager.isDisableConversion(context)
				|| true==Preferences.getBoolean(context, "smaad_finish_iap_conversion", false)
				|| SPConversionManager.isEndedInitConversion(context) == false) {
			return;
		}
		Thread th = new Thread(new ConversionSendTask(context, count));
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}

	
	/**
	 * Synchronized on the class so the two task types never walk and delete rows at the same time.
	 * Example: with unsent counts 2 and 5, a 200 for count 2 deletes that row and moves on. A 500
	 * for count 5 then keeps that row and ends the loop.
	 */
	static synchronized void sendLog(Context context, IapLogDb db) {
		Cursor c = db.queryUnsent();
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					// Created once for the whole walk, so the first stop signal ends the loop.
					final boolean[] continued = new boolean[] { true };
					do {
						final PurchaseLog conversion = db.readModel(c);
						try {
							Uri uri = AdUrls.buildUrl(
									context,
									SdkProduct.Advertiser,
									AdUrls.getConversionPaymentUrl(),
									new String[] { "uu", SPConversionManager.getUID(context), },
									new String[] { "charge_type", String.valueOf(conversion.getCount()) });

							new HttpFetcher(uri.toString(), AdUrls.createMap(context), 15000, 15000, new ConversionResponseHandler(db, conversion, continued)).run();
						} catch (Exception e) {
							// A failure while building the URL or fetching is only logged. Unless
							// the handler already cleared the flag, the next row is still tried.
							Logger.debug(e);
						}
						if (!continued[0]) {
							// When sending has stopped and the finish preference is set, every
							// stored log is dropped instead of being kept for a retry.
							if(true==Preferences.getBoolean(context, "smaad_finish_iap_conversion", false)) {
								db.deleteAll();
							}
							break;
						}
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				Logger.debug(e);
			} finally {
				IapLogDb.closeCursor(c);
			}
		}
	}

	public static void sendUnsentLog(Context context) {
		if (SPConversionManager.isDisableConversion(context) || SPConversionManager.isEndedInitConversion(context) == false) {
			return;
		}
		Thread th = new Thread(new UnsentLogSendTask(context));
		th.setPriority(Thread.MIN_PRIORITY);
		th.start();
	}
}
