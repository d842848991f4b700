/*
 * Runs on a background thread to record one LTV event for a scene and then send the unsent rows.
 * It opens its own database for the run, and any exception is logged rather than thrown.
 */
package jp.ralravex.smaad.advertiser.ltv;

import android.content.Context;

import jp.ralravex.smaad.advertiser.ltv.db.LtvLogDatabase;
import jp.ralravex.smaad.advertiser.ltv.state.LtvState;
import jp.ralravex.smaad.util.prefs.Preferences;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.TableHelper;

final class LtvReportTask implements Runnable {

    final Context context;

    final String scene;

    LtvReportTask(final Context context, final String scene) {
        this.context = context;
        this.scene = scene;
    }

    @Override
    public void run() {
        LtvLogDatabase db = null;
        try {
            db = new LtvLogDatabase(context);
            // The new row is stored only while LTV conversion is still enabled. The send below
            // runs either way, so rows stored earlier still go out.
            if (SPLTVManager.isEnableConversion(context)) {
                final LtvState model = SPLTVManager.createLtvModel(
                        context, scene);
                db.insertLog(model);
            }
            SPLTVManager.sendLog(context, db);
            if (Preferences.getBoolean(context,
                    "smaad_disable_ltv_conversion",
                    false)) {
                // After conversion is disabled, setFinish marks LTV finished only when the send
                // above left no unsent rows.
                SPLTVManager.setFinish(context, db);
            }
        } catch (final Exception e) {
            Logger.debug(e);
        } finally {
            TableHelper.closeQuietly(db);
        }
    }
}
