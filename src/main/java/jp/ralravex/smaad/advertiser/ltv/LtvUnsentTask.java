/*
 * Background job that only retries sending the unsent LTV rows, using a database opened for this
 * run and closed in the finally block; failures are logged, not thrown.
 */
package jp.ralravex.smaad.advertiser.ltv;

import android.content.Context;

import jp.ralravex.smaad.advertiser.ltv.db.LtvLogDatabase;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.sqlite.TableHelper;

final class LtvUnsentTask implements Runnable {

    final Context context;

    LtvUnsentTask(final Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        LtvLogDatabase db = null;
        try {
            db = new LtvLogDatabase(context);
            SPLTVManager.sendLog(context, db);
        } catch (final Exception e) {
            Logger.debug(e);
        } finally {
            TableHelper.closeQuietly(db);
        }

    }
}
