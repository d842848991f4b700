/*
 * Turns delivered intents into status-bar notifications on a worker thread. Intents carrying
 * AFStatusNotification's status flag become a notification keyed by their tag. Any other non-empty
 * intent is read as a GCM message, and only the plain message type is shown. Both paths build the
 * notification in createBuilder, and each intent ends by releasing the wake lock the forwarding
 * receiver took with startWakefulService.
 */
package jp.ne.obbelor.framework.notification;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.ne.obbelor.framework.helper.AFUtil;

/**
 * ステータス, リモートの通知処理を受け持つクラス
 * マニフェストでserviceタグを使って登録しておく必要がある
 *
 */
public class AFNotificationService extends IntentService {
    /**
     * コンストラクターは必ずこのインターフェースで登録する
     */
    public AFNotificationService() {
        super("AFNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The status flag is set by AFStatusNotification.schedule, so alarm broadcasts take this
        // branch and GCM pushes fall to the next one.
        if (extras.getBoolean(AFStatusNotification.XKEY_IS_STATUS, false)) {
            //ステータス通知のイベント
            String statusMessage = extras.getString(AFStatusNotification.XKEY_MESSAGE);
            String statusTag = extras.getString(AFStatusNotification.XKEY_TAG);
            NotificationCompat.Builder builder = this.createBuilder(statusMessage);

            //サウンドを鳴らすか？
            if (extras.getBoolean(AFStatusNotification.XKEY_SOUND_PLAYABLE)) {
                // Without this extra the notification has no default sound.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            NotificationManager notificationMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

            // Tag plus id 1 is the pair AFStatusNotification.cancel uses; a later alarm with the
            // same tag replaces the shown notification instead of adding one.
            notificationMgr.notify(statusTag, 1, builder.build());

        } else if (!extras.isEmpty()) {
            //リモート通知のイベント

            //リモート通知の種類を取得
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // Send-error and deleted types are only logged in debug mode; other types show
            // nothing.
            String messageType = gcm.getMessageType(intent);
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                if (AFUtil.getDebugMode())
                    AFUtil.logDebug("MESSAGE_TYPE_SEND_ERROR");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                if (AFUtil.getDebugMode())
                    AFUtil.logDebug("MESSAGE_TYPE_DELETED");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // The push payload must carry its text under the "message" key.
                String message = extras.getString("message");
                NotificationCompat.Builder builder = this.createBuilder(message);
                NotificationManager notificationMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // One fixed id with no tag, so each new remote message replaces the previous
                // remote notification.
                notificationMgr.notify(-2147483647, builder.build());
            }
        }
        // Reached for every intent, including ignored or empty ones, so the wake lock held since
        // the receiver started this service is released.
        AFStatusReceiver.completeWakefulIntent(intent);
        AFRemoteReceiver.completeWakefulIntent(intent);
    }

    /**
     * The icon is looked up by the drawable name "ic_notify" in the app package, the title comes
     * from the app label resource, and tapping opens a VIEW intent on a URI built from the package
     * name, then dismisses the notification.
     */
    private NotificationCompat.Builder createBuilder(String message) {
        String packName = this.getApplicationInfo().packageName;
        int iconId = this.getResources().getIdentifier("ic_notify", "drawable", packName);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ambition-app://" + packName));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.getApplicationContext());

        builder.setContentIntent(pendingIntent);
        builder.setTicker(message);
        builder.setSmallIcon(iconId);
        builder.setContentTitle(this.getString(this.getApplicationInfo().labelRes));
        builder.setContentText(message);
        builder.setAutoCancel(true);

        return builder;
    }

}
