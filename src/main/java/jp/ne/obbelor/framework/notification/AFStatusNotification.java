/*
 * Schedules local status-bar notifications with AlarmManager and records each one in the SQLite
 * table status_notification as tag, message, trigger time and request code. Alarms are broadcast
 * to AFStatusReceiver, which forwards them to AFNotificationService for display. The stored rows
 * let later instances, even after a restart, rebuild the matching PendingIntent and cancel an
 * alarm or a shown notification by tag. They also let the constructor continue the request-code
 * numbering. Each instance opens its own AFSQLite, which terminate closes.
 */
package jp.ne.obbelor.framework.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

import jp.ne.obbelor.framework.helper.AFSQLite;

/**
 * ステータス通知を行うクラス
 * 複数の通知を1回発行できる
 * 再発行もできるので、必ず通知を出したくない場合は、cancel()以外の全てのメソッドに対して排他処理をかけるべきかもしれない
 *
 */
public class AFStatusNotification {
    private static final String XKEY_DOMAIN = "jp.ne.obbelor.framework.notification";
    public static final String XKEY_IS_STATUS = XKEY_DOMAIN + ".isStatus";
    public static final String XKEY_MESSAGE = XKEY_DOMAIN + ".statusMessage";
    public static final String XKEY_TAG = XKEY_DOMAIN + ".statusTag";
    public static final String XKEY_SOUND_PLAYABLE = XKEY_DOMAIN + ".statusSoundPlayable";

    /**
     * Lowest request code handed out: 65536.
     */
    private static final int INIT_REQUEST_CODE = 64 * 1024;

    private Activity _activity;
    private AFSQLite _sqlite;
    /**
     * Request code for the next schedule call; distinct codes keep each alarm's PendingIntent
     * separate.
     */
    private int _requestCode;

    /**
     * コンストラクタ
     *
     * @param activity 通知を行うためのActivity
     */
    public AFStatusNotification(Activity activity) {
        this._activity = activity;

        //インスタンス生成単位にSQLiteの生成
        this._sqlite = new AFSQLite(activity.getApplicationContext());
        this._requestCode = INIT_REQUEST_CODE;
        //以前の起動で登録されたリクエストコードの続きから採番する
        Cursor c = this._sqlite.query("SELECT max(request_code)+1 FROM status_notification");
        if (c != null) {
            // Numbering resumes after the largest stored code; for example, stored 65536 and 65540
            // give 65541. Math.max keeps the floor of 65536 when the stored value is lower.
            this._requestCode = Math.max(INIT_REQUEST_CODE, c.getInt(0));
            c.close();
        }
    }


    /**
     * 終了時に必ず呼び出す
     */
    public void terminate() {
        this._sqlite.close();
    }


    /**
     * 通知を登録する
     *
     * @param tag             duration後に通知されるタグ。通知時にタグで検索をするので、アプリケーション内で一意である必要がある
     * @param duration        nativeの呼び出し時から通知が来るまでの時間（秒）
     * @param message         statusBar に表示される文字列
     * @param isSoundPlayable サウンドを鳴らすか
     */
    public void schedule(String tag, double duration, String message, boolean isSoundPlayable) {
        AlarmManager am = (AlarmManager) this._activity.getSystemService(Context.ALARM_SERVICE);
        //同じタグの以前のアラームを取り消す
        PendingIntent old = this.deleteRecord(tag);
        if (old != null) {
            am.cancel(old);
        }

        //アラーム実行先を指定
        Intent intent = new Intent(this._activity, AFStatusReceiver.class);
        intent.putExtra(XKEY_IS_STATUS, true); //ステータス通知の場合はtrue
        intent.putExtra(XKEY_MESSAGE, message);
        intent.putExtra(XKEY_TAG, tag);
        intent.putExtra(XKEY_SOUND_PLAYABLE, isSoundPlayable);

        //アラームマネージャからブロードキャストメッセージが返ってきたときにintentが呼び出される
        PendingIntent sender = PendingIntent.getBroadcast(this._activity, this._requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        //メッセージ通知を開始する時刻を指定
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Duration is rounded to whole seconds, so 2.5 becomes 3 and 0.4 becomes 0, then added to
        // the current time.
        calendar.add(Calendar.SECOND, (int) Math.round(duration));

        long triggerAtMillis = calendar.getTimeInMillis();
        // An RTC alarm does not wake the device; it is delivered at the next wake after the
        // trigger time.
        am.set(AlarmManager.RTC, triggerAtMillis, sender);

        // Values are inlined into the SQL through escape, which doubles single quotes, so the tag
        // it's is written as 'it''s'.
        String query = String.format("SELECT count(0) FROM status_notification where tag='%s'", escape(tag));
        Cursor c = this._sqlite.query(query);
        if (c != null) {
            if (c.getInt(0) > 0) {
                query = String.format("UPDATE status_notification SET msg='%s',trigger_ms=%d,request_code=%d WHERE tag='%s'",
                        escape(message), triggerAtMillis, this._requestCode, escape(tag));
            } else {
                // The INSERT relies on the column order tag, msg, trigger_ms, request_code.
                query = String.format("INSERT INTO status_notification VALUES('%s', '%s', %d, %d)",
                        escape(tag), escape(message), triggerAtMillis, this._requestCode);
            }
            this._sqlite.exec(query);
            c.close();
        }


        // Incremented even when the database write was skipped, so this instance does not reuse
        // the request code for the next schedule.
        this._requestCode++;
    }


    /**
     * 全ての通知をキャンセルする
     * schedule()で登録された情報を全て削除する
     */
    public void cancel() {
        //即座に無効にするならこのキャンセルを呼び出す
        Cursor c = this._sqlite.query("SELECT tag,msg,request_code FROM status_notification");
        // Rows are deleted only after each stored alarm and notification has been cancelled; when
        // the query yields no cursor, nothing is touched.
        if (c != null) {
            NotificationManager notificationMgr = (NotificationManager) this._activity.getSystemService(Context.NOTIFICATION_SERVICE);
            AlarmManager alarmMgr = (AlarmManager) this._activity.getSystemService(Context.ALARM_SERVICE);
            do {
                String tag = c.getString(0);
                // Tag with id 1 matches how AFNotificationService posted the notification.
                notificationMgr.cancel(tag, 1);
                PendingIntent pending = this.makePendingIntent(tag, c.getString(1), c.getInt(2));
                alarmMgr.cancel(pending);
            } while (c.moveToNext());
            c.close();
            this._sqlite.exec("DELETE FROM status_notification");
        }
    }

    /**
     * 指定したタグを持つ通知をキャンセルする
     * schedule()で登録された該当情報だけを削除する
     *
     * @param tag キャンセルするステータス通知の識別用タグ
     */
    public void cancel(String tag) {
        PendingIntent pending = this.deleteRecord(tag);
        // deleteRecord already removed the row; null means no row existed for the tag.
        if (pending != null) {
            //削除対象が存在していた場合のみ実行
            NotificationManager notificationMgr = (NotificationManager) this._activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationMgr.cancel(tag, 1);
            AlarmManager alarmMgr = (AlarmManager) this._activity.getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(pending);
        }
    }


    /**
     * Intent matching ignores extras, so the same target class and request code identify the alarm
     * set by schedule even though the sound flag is left out here.
     */
    private PendingIntent makePendingIntent(String tag, String message, int requestCode) {
        //アラーム実行先を指定
        Intent intent = new Intent(this._activity, AFStatusReceiver.class);
        intent.putExtra(XKEY_IS_STATUS, true); //ステータス通知の場合はtrue
        intent.putExtra(XKEY_MESSAGE, message);
        intent.putExtra(XKEY_TAG, tag);

        return PendingIntent.getBroadcast(this._activity, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent deleteRecord(String tag) {
        String query = String.format("SELECT msg,request_code FROM status_notification WHERE tag='%s'", escape(tag));
        Cursor c = this._sqlite.query(query);
        // A null cursor means no row for this tag, so there is nothing to cancel or delete.
        if (c == null) {
            return null;
        }
        PendingIntent pending = this.makePendingIntent(tag, c.getString(0), c.getInt(1));
        c.close();

        query = String.format("DELETE FROM status_notification WHERE tag='%s'", escape(tag));
        this._sqlite.exec(query);
        return pending;
    }

    //SQLの文字列リテラル用にシングルクォートをエスケープする
    private static String escape(String value) {
        // A null value is returned as null.
        return value == null ? null : value.replace("'", "''");
    }
}
