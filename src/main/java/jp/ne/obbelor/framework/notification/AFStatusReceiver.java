/*
 * Receives the alarm broadcasts set up by AFStatusNotification and passes them, under a wake lock,
 * to AFNotificationService, which releases the lock when done.
 */
package jp.ne.obbelor.framework.notification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * ステータス通知を受け取るためのクラス。
 * マニフェストでreceiverタグを使って登録しておく必要がある
 */
public class AFStatusReceiver extends WakefulBroadcastReceiver {
    /**
     * The public no-argument constructor lets the system create the receiver declared in the
     * manifest.
     */
    public AFStatusReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName componentName = new ComponentName(context, AFNotificationService.class);
        // Retargeting keeps the status extras the service reads to build the notification.
        intent.setComponent(componentName);
        startWakefulService(context, intent);
        setResultCode(Activity.RESULT_OK);
    }
}
