/*
 * Keeps the current Activity in static fields and serves static helpers for paths, assets, package
 * details, preferences, dialogs, URLs and a user-agent string. initiate must run first, since
 * nearly every method dereferences _activity or _packageInfo; terminate clears them again.
 * terminate also needs the status notification that initiate creates. Frame timing is kept as a
 * millisecond interval that setFps recomputes.
 */
package jp.ne.obbelor.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import jp.ne.obbelor.amblib.AMBMainActivity;
import jp.ne.obbelor.framework.notification.AFStatusNotification;

public class AFNativeGlue {

	static Activity _activity;
	private static AFStatusNotification _statusNotification;
	private static PackageInfo _packageInfo;
	/**
	 * Read through getFrameInterval; written only by initiate and setFps.
	 */
	private static long _frameInterval;

	public static long getFrameInterval() {
		return _frameInterval;
	}

	public static void initiate(Activity activity) {
		_activity = activity;

		_frameInterval = 33; // 1000 / 30fps

        _statusNotification =  new AFStatusNotification(activity);

        try {
            // When the lookup fails _packageInfo stays null, and getAppProduct, getAppVersion and
            // getAppCode then throw NullPointerException.
            _packageInfo = _activity.getPackageManager().getPackageInfo(_activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			_packageInfo = null;
		}
	}

	public static void terminate() {
		_activity = null;
		_packageInfo = null;
        _statusNotification.terminate();
        _statusNotification = null;
	}

	public static String getWritablePath() {
		return _activity.getFilesDir().getAbsolutePath();
	}

	public static String getTmpPath() {
		return _activity.getCacheDir().getAbsolutePath();
	}

	public static AssetManager getAssetManager() {
		return _activity.getAssets();
	}

	public static String getAppName() {
		// Resolves the label through its resource id, so the application label must be a string
		// resource.
		return _activity.getResources().getString(_activity.getApplicationInfo().labelRes);
	}

	public static String getAppProduct() {
		// Takes the last dot-separated segment of the package name: "com.example.game" gives
		// "game".
		String[] segments = _packageInfo.packageName.split("\\.");
		return segments[segments.length - 1];
	}

	public static String getAppVersion() {
		return _packageInfo.versionName;
	}

	public static int getAppCode() {
		return _packageInfo.versionCode;
	}

	public static void openUrl(String strUrl) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		i.setData(Uri.parse(strUrl));
		_activity.startActivity(i);
	}

	/**
	 * Truncates toward zero, so 60 gives 16 and 30 gives 33; an fps of 0 divides to infinity,
	 * which casts to Long.MAX_VALUE.
	 */
	public static void setFps(int fps) {
		// fps には 60 などの整数値が入っています
		_frameInterval = (long) (1.0 / fps * 1000.0);
	}

	public static String makeNominalID() {
		return Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String createUserAgent(String addition) {
		StringBuilder buffer = new StringBuilder();

		// ${appProduct}/${appVersion}(${buildModel}; Android OS ${androidVersion})/AMBITION_UA/Android-${operatorName}/${addition}
		buffer.append(getAppProduct());
		buffer.append("/");
		buffer.append(getAppVersion());

		// device info
		buffer.append("(");
		buffer.append(android.os.Build.MODEL);
		buffer.append("; Android OS ");
		buffer.append(android.os.Build.VERSION.RELEASE);
		buffer.append(")");

		// operator
		TelephonyManager telManager =
            (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The operator name is upper-cased and always appended; an empty name leaves "Android-"
		// with nothing after it.
		String operator = telManager.getNetworkOperatorName().toUpperCase();
		buffer.append("/AMBITION_UA");
		buffer.append("/");
		buffer.append("Android");
		buffer.append("-");
		buffer.append(operator);

		// A null or empty addition adds nothing, not even the slash.
		if (!TextUtils.isEmpty(addition)) {
			buffer.append("/");
			buffer.append(addition);
		}

		return buffer.toString();
	}

	public static void showMessageBox(final String title, final String msg)
	{
		// The dialog is built inside a Runnable posted to the UI thread, so this method may be
		// called from any thread.
		Runnable r = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dlg;
                dlg = new AlertDialog.Builder(_activity);
                dlg.setTitle(title);
                dlg.setMessage(msg);
                dlg.setPositiveButton("OK", _clickListener);
                dlg.show();
            }

            private android.content.DialogInterface.OnClickListener _clickListener
                = new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK only dismisses the dialog; no result goes back to the caller.
                    dialog.dismiss();
                }
            };

        };
        _activity.runOnUiThread(r);
    }

    public static String localizedString(String keyName) {
        Resources res = _activity.getResources();
        // getIdentifier returns 0 for an unknown name, and getString then throws
        // Resources.NotFoundException, so keyName must name an existing string resource.
        int id = res.getIdentifier(keyName, "string", _activity.getPackageName());
        return res.getString(id);
    }

    public static void shutdownApplication() {
        // The stored Activity must be an AMBMainActivity; any other type throws
        // ClassCastException.
        AMBMainActivity activity = (AMBMainActivity)_activity;
        activity.shutdown();
    }

    /**
     * Reads and writes both use the app's default shared preferences, so a value set by
     * setStringForKey is returned here.
     */
    public static String getStringForKey(String key, String defaultValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
        return pref.getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is stored by the time this returns.
        editor.commit();
    }
}
