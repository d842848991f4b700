/*
 * Obtains a GCM registration id and hands it to native code through two JNI callbacks.
 * registerRemoteId is the entry point: it takes the current activity from AMBApplication and
 * reuses an id cached in the default SharedPreferences when that id was stored under the current
 * versionCode. Otherwise it checks Play Services and calls entry to register. Native code receives
 * either the id or an error text. entry stores a new id together with the versionCode, so a later
 * app upgrade forces registration again.
 */
package jp.ne.obbelor.framework.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import jp.ne.obbelor.amblib.AMBApplication;

/**
 * GoogleCloudMessaging（GCM）に登録するクラス
 * 結果はjni経由でnative側へ通知する
 */
public class AFRemoteNotification {
    private static final String KVS_KEY_REG_ID = "AMB_KEY_REG_ID";
    private static final String KVS_KEY_REG_VER = "AMB_KEY_REG_VER";

    private final Activity _activity;
    private final String _senderId;

    /**
     * コンストラクタ
     *
     * @param activity PlayServices用のdialogを表示するためのActivity
     * @param senderId Google Developersで登録したID
     */
    public AFRemoteNotification(Activity activity, String senderId) {
        this._activity = activity;
        this._senderId = senderId;
    }

    /**
     * GooglePlayServicesが動作できる端末かチェック
     *
     * @param isShowAlert 動作できない端末だった時にダイアログを出力するかどうか
     * @return 動作できる場合はtrue、できない場合はfalse
     */
    public boolean checkServices(boolean isShowAlert) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this._activity);

        boolean result = true;

        // Any result other than SUCCESS returns false; the dialog appears only when the caller
        // asks for it and Play Services reports the error as user-recoverable.
        if (resultCode != ConnectionResult.SUCCESS) {
            result = false;
            if (isShowAlert && GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
                        this._activity, 2994);
                dialog.show();
            }
        }
        return result;
    }

    /**
     * リモート通知に登録されているregid（登録ID）を取得
     *
     * @return regid（登録ID）
     */
    public String getRegistrationId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this._activity);
        String registeredId = prefs.getString(KVS_KEY_REG_ID, "");

        if (registeredId.isEmpty()) {
            //未登録
        } else {
            //現在のアプリ versionCode と 登録時の versionCode が一致しているか？
            int regVersion = prefs.getInt(KVS_KEY_REG_VER, Integer.MIN_VALUE);
            // The default Integer.MIN_VALUE cannot match a normal positive versionCode or the
            // fallback 0, so an id saved without a version counts as stale; for example, stored 3
            // with the app at 4 returns "".
            int versionCode = getAppVersionCode();
            if (regVersion != versionCode) {
                //再登録してください
                registeredId = "";
            }
        }
        return registeredId;
    }

    /**
     * リモート通知に登録
     * 成功した場合はregid（登録ID）を、失敗した場合はエラーメッセージをnative側へ通知する
     */
    public void entry() {

        String res = null;
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this._activity);
            // register performs a blocking network request; any exception here or in the
            // preference write skips storage and the success callback, and native code gets only
            // the fixed error text.
            res = gcm.register(this._senderId);

            //登録したIDを保存しておく
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this._activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KVS_KEY_REG_ID, res);
            // getRegistrationId compares this saved versionCode to decide whether the id is still
            // usable.
            editor.putInt(KVS_KEY_REG_VER, getAppVersionCode());
            editor.commit(); //保存
        } catch (Exception e) {
            this.nativeErrorRegisterRemoteId("GCM register Error.");
            return;
        }
        // The success callback runs only after the id has been written and committed.
        this.nativeRegisteredRemoteId(res);
        return;
    }

    private int getAppVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = this._activity.getPackageManager().getPackageInfo(this._activity.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 取得できない場合は0のまま
        }
        // Stays 0 when the own package cannot be found.
        return versionCode;
    }

    public static void registerRemoteId(boolean isShowAlert, String senderId) {
        AFRemoteNotification remoteNotification = new AFRemoteNotification(AMBApplication.getCurrActivity(), senderId);
        String registeredId = remoteNotification.getRegistrationId();

        if (registeredId.isEmpty()) {//まだ登録をしていない場合
            //GooglePlayServiceが動作できる端末か？
            if (remoteNotification.checkServices(isShowAlert)) {
                //今から登録に行く
                remoteNotification.entry();
            } else {
                //呼び出し先へエラーを通知する必要あり
                remoteNotification.nativeErrorRegisterRemoteId("No running PlayServices.");
            }
        } else {
            //登録済みのRegistrationIDを通知
            remoteNotification.nativeRegisteredRemoteId(registeredId);
        }
    }

    /**
     * Both callbacks are implemented in native code; the library defining them must be loaded
     * before registerRemoteId runs, or the call throws UnsatisfiedLinkError.
     */
    private native void nativeRegisteredRemoteId(String registrationId);

    private native void nativeErrorRegisterRemoteId(String errorMessage);
}
