/*
 * Main activity of the app, built on the shared activity base. It loads the native libraries and
 * sets debug mode once per process, and it creates the status notification and feedback helpers on
 * create. It releases the notification on destroy and exposes static LTV report hooks.
 */
package jp.ne.obbelor.googleplay_toyfli;

import android.os.Bundle;

import jp.ralravex.smaad.advertiser.SPSmaad;
import jp.ralravex.smaad.advertiser.ltv.SPLTVManager;
import jp.ne.obbelor.amblib.AMBApplication;
import jp.ne.obbelor.amblib.AMBMainActivity;
import jp.ne.obbelor.feedback.Feedback;
import jp.ne.obbelor.framework.helper.AFUtil;
import jp.ne.obbelor.framework.notification.AFStatusNotification;

public class MainActivity extends AMBMainActivity {
	private AFStatusNotification _statusNotification;
	private Feedback _feedback;


	static {
		// Runs once when the class initializes, before onCreate, so native methods can resolve by
		// the time the activity starts.
		System.loadLibrary("openal");
		System.loadLibrary("app");
		// Takes the build's debug flag before any activity code runs.
		AFUtil.setDebugMode(BuildConfig.DEBUG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activateKeyEventHook();
		_statusNotification = new AFStatusNotification(this);
		_feedback = new Feedback(this);
		
		SPSmaad spSmaad = new SPSmaad(this);
		spSmaad.onCreate();
		
	}

	@Override
	protected void onDestroy() {
		// Called before the base teardown, while the activity is still valid.
		_statusNotification.terminate();
		super.onDestroy();
	}
	
	/**
	 * Static, so it is callable without an instance; it reports against whichever activity the
	 * application class currently holds.
	 */
	public static void SPLTVreportLTV1(){

		SPLTVManager.reportLTV1(AMBApplication.getCurrActivity());
	}

	public static void SPLTVreportLTV2(){

		SPLTVManager.reportLTV2(AMBApplication.getCurrActivity());
	}

}
