/*
 * Records LTV scenes ("ltv1", "ltv2", "withdrawal") and sends unsent ones. reportLtv applies gates
 * read from preferences, then starts a low-priority thread running LtvReportTask, which stores a
 * row built by createLtvModel and calls sendLog. sendLog walks the unsent rows in date order and
 * sends each as an HTTP request whose LtvSendCallback deletes the row or stops the loop. Shared
 * state lives in preferences: a running count, a last-send time used for throttling, a six-month
 * cutoff, and disable and finish flags.
 */
package jp.ralravex.smaad.advertiser.ltv;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.Calendar;

import jp.ralravex.smaad.endpoint.AdUrls;
import jp.ralravex.smaad.endpoint.SdkProduct;
import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.ltv.db.LtvLogDatabase;
import jp.ralravex.smaad.advertiser.ltv.state.LtvState;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.http.HttpFetcher;
import jp.ralravex.smaad.util.prefs.Preferences;

/**
 * LTVログ送信
 * 
 */
public final class SPLTVManager implements SAINoProguard {

    /**
     * LTVモデルを作成する
     */
    static LtvState createLtvModel(final Context context, final String scene) {
        final LtvState model = new LtvState();
        model.setScene(scene);
        model.setLtvDate(System.currentTimeMillis());
        // nextLtvCount bumps the stored counter, so the first model gets 1, the next 2, and so on.
        model.setLtvCount(nextLtvCount(context));
        // Status 0 is the value queryUnsentLogs selects, so the stored row counts as unsent.
        model.setStatus(0);
        return model;
    }

    /**
     * LTV有効かチェック
     */
    static synchronized boolean isEnableConversion(final Context context) {
        final boolean disableLtvConversion = Preferences.getBoolean(
                context, "smaad_disable_ltv_conversion",
                false);
        if (disableLtvConversion) {
            Logger.debug("disable ltv");
            return false;
        }

        // The first call stores a cutoff; a later call past that cutoff sets the disable flag and
        // returns false. Every later call then returns false at the first check.
        final long initDate = Preferences.getLong(context,
                "smaad_init_ltv_date", 0L);
        if (initDate > 0) {
            if (System.currentTimeMillis() > initDate) {
                Preferences.putBoolean(context,
                        "smaad_disable_ltv_conversion",
                        true);
                Logger.debug("over 6 month from initial ltv");
                return false;
            }
        } else {
            // 6ヶ月
            final Calendar gc = Calendar.getInstance();
            // The cutoff is six months ahead, truncated to local midnight. A first call in the
            // afternoon therefore gets midnight at the start of the same day six months on.
            gc.add(Calendar.MONTH, 6);
            gc.set(Calendar.HOUR_OF_DAY, 0);
            gc.set(Calendar.MINUTE, 0);
            gc.set(Calendar.SECOND, 0);
            gc.set(Calendar.MILLISECOND, 0);
            Preferences.putLong(context,
                    "smaad_init_ltv_date",
                    gc.getTimeInMillis());
        }
        return true;
    }

    // 前回の送信から制限時間内であればtrue
    private static boolean isTooSoonToSend(final Context context) {
        final int ltvCount = Preferences.getInt(context,
                "smaad_ltv_count", 0);
        // The window is 2 seconds, widened to 30 seconds once the count passes 30. For example,
        // with a count of 31 and a last send 10 seconds ago, this returns true.
        long limitTime = 2000L;
        if (ltvCount > 30) {
            limitTime = 30000L;
        }
        final long lastSendTime = Preferences.getLong(context,
                "smaad_ltv_last_send_time", 0L);
        // Zero means no send time was ever stored, so the first report is never throttled.
        if (lastSendTime != 0) {
            if (System.currentTimeMillis() - lastSendTime <= limitTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized, so two callers cannot read the same stored count and write the same
     * incremented value.
     */
    private static synchronized int nextLtvCount(final Context context) {
        final int ltvCount = Preferences.getInt(context,
                "smaad_ltv_count", 0) + 1;
        Preferences.putInt(context,
                "smaad_ltv_count", ltvCount);
        return ltvCount;
    }

    /**
     * LTV1のレポートを送信する
     */
    public static void reportLTV1(final Context context) {
        reportLtv(context, "ltv1");
    }

    /**
     * LTV2のレポートを送信する
     */
    public static void reportLTV2(final Context context) {
        reportLtv(context, "ltv2");
    }

    /**
     * The gates run in order: the finish flag, the disabled initial conversion, then the throttle.
     * Only when all pass is a thread started, so the database and network work stay off the
     * caller's thread.
     */
    private static synchronized void reportLtv(final Context context,
            final String scene) {
        final boolean finishLtvConversion = Preferences.getBoolean(
                context, "smaad_finish_ltv_conversion",
                false);
        if (finishLtvConversion) {
            Logger.debug("finished ltv");
            return;
        }

        if (SPConversionManager.isDisableConversion(context)) {
            Logger.debug("disable initial conversion");
            return;
        }

        if (isTooSoonToSend(context)) {
            Logger.debug("exceeded the limit of send ltv.");
            return;
        }

        final Thread thread = new Thread(new LtvReportTask(context, scene));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void reportWithdrawal(final Context context) {
        reportLtv(context, "withdrawal");
    }

    /**
     * Synchronized on the class like the other static synchronized methods, so report and unsent
     * tasks running at the same moment send one loop at a time.
     */
    static synchronized void sendLog(final Context context,
            final LtvLogDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.queryUnsentLogs();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // One flag is shared by every callback in this run. It starts true, and a
                    // failed or finishing response turns it false.
                    final boolean[] sent = new boolean[] { true };
                    // The finish flag is re-read on each pass because a callback can set it during
                    // the loop.
                    while (!Preferences.getBoolean(context,
                            "smaad_finish_ltv_conversion",
                            false)) {
                        final LtvState model = db.readLog(cursor);
                        try {
                            final Uri uri = AdUrls.buildUrl(context,
                                    SdkProduct.Advertiser,
                                    AdUrls.getLtvUrl(), new String[] {
                                            "report",
                                            model.getScene() },
                                    new String[] {
                                            "uu",
                                            SPConversionManager
                                                    .getUID(context) },
                                    new String[] {
                                            "cnt",
                                            String.valueOf(model
                                                    .getLtvCount()) });
                            final HttpFetcher fetcher = new HttpFetcher(
                                    uri.toString(), AdUrls.createMap(context),
                                    1500, 1500, new LtvSendCallback(db,
                                            model, context, sent));
                            // run() is called directly on this worker thread rather than on a new
                            // one.
                            fetcher.run();
                        } catch (Exception e) {
                            Logger.debug(e);
                        }

                        // The send time is recorded after every attempt, failures included, and
                        // isTooSoonToSend reads it.
                        Preferences.putLong(context,
                                "smaad_ltv_last_send_time",
                                System.currentTimeMillis());
                        // The loop stops at the first failed row, leaving that row and the later
                        // ones for the next run, or when the cursor has no more rows.
                        if (!sent[0] || !cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.debug(e);
        } finally {
            LtvLogDatabase.closeCursor(cursor);
        }
    }

    /**
     * 送信されていないログがあれば、送信する
     */
    public static void sendUnsentLog(final Context context) {
        final boolean finishLtvConversion = Preferences.getBoolean(
                context, "smaad_finish_ltv_conversion",
                false);
        if (finishLtvConversion) {
            return;
        }
        // Unlike reportLtv, no disable or throttle checks apply here; only the finish flag blocks
        // this retry.
        final Thread thread = new Thread(new LtvUnsentTask(context));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * Sets the finish flag only when no status-0 rows remain. If queryUnsentLogs returns null,
     * getCount throws and the exception is caught, so the flag stays unset.
     */
    static void setFinish(final Context context, final LtvLogDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.queryUnsentLogs();
            if (cursor.getCount() == 0) {
                Preferences.putBoolean(context,
                        "smaad_finish_ltv_conversion",
                        true);
            }
        } catch (Exception e) {
            Logger.debug(e);
        } finally {
            LtvLogDatabase.closeCursor(cursor);
        }
    }

    /**
     * Stores the app value as a cookie on the ad-network domain for WebViews, syncing the cookie
     * store before and after the write.
     */
    public static void setInWebViewCookie(final Context context, final String app) {
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().sync();

        final CookieManager cMan = CookieManager.getInstance();
        cMan.setAcceptCookie(true);

        final String cv = "smaadltv_app=" + app + "; domain=adnetwork.example";
        cMan.setCookie("adnetwork.example", cv);
        CookieSyncManager.getInstance().sync();
    }

}
