/*
 * Background service that drives a native download one step per call until that step returns
 * nonzero. It can show an ongoing progress notification and, on completion, either a finished
 * notification or none. The start method queues it from the current activity with two flags.
 * _result is shared with onDestroy, which clears the notification unless the download completed.
 */
package jp.ne.obbelor.runtime;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import jp.ne.obbelor.amblib.AMBApplication;

public class ARDownloadService extends IntentService {

	private static final String NOTIFY_TAG = "ARDownloadService";

	private NotificationManager _notificationManager;
	/**
	 * Last native step result; 0 means still running and 2 means complete. onDestroy reads it
	 * after the loop ends.
	 */
	private int _result;

	public ARDownloadService() {
		super("ARDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		_notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = null;
		// start always puts both extras, so getExtras is non-null for intents sent through it.
		boolean showProgress = intent.getExtras().getBoolean("SHOW_PROGRESS");
		if(showProgress) {
			builder = createBuilder();
			// Tag and id 0 identify one notification, which each later notify call updates in
			// place.
			_notificationManager.notify(NOTIFY_TAG, 0, builder.build());
		}

		// Run the native download step by step until it reports a result other than 0
		for (;;){
			_result = nativeExecOnce();
			if(_result != 0) {
				break;
			}
			if(!showProgress) {
				// Without progress, the loop just keeps stepping and never touches the
				// notification.
				continue;
			}
			double per = nativeGetPercentage();
			// %5.1f pads to five characters, so 7.5 shows as "  7.5%".
			builder.setContentText(String.format("Downloading... %5.1f%%", per));
			// The cast truncates, so 99.9 shows as a bar at 99.
			builder.setProgress(100, (int)per, false);
			_notificationManager.notify(NOTIFY_TAG, 0, builder.build());
		}

		// 2: download completed
		if(_result == 2) {
			boolean autoNotify = intent.getExtras().getBoolean("AUTO_NOTIFY");
			if(autoNotify) {
				// The builder is still null when progress was off, so a fresh one is made for the
				// finished notice.
				if(builder == null) {
					builder = createBuilder();
				}
				builder.setTicker("Download is complete");
				builder.setContentText("Download is complete");
				builder.setProgress(0, 0, false);
				builder.setOngoing(false);
				// Switched from ongoing to auto-cancel, so the user can dismiss the notice or
				// clear it by tapping.
				builder.setAutoCancel(true);
				_notificationManager.notify(NOTIFY_TAG, 0, builder.build());
			} else {
				_notificationManager.cancel(NOTIFY_TAG, 0);
			}
		}
	}

	@Override
	public void onDestroy() {
		// For any result other than 2 the notification is removed, so no stale progress bar stays.
		if(_result != 2) {
			_notificationManager.cancel(NOTIFY_TAG, 0);
		}
		super.onDestroy();
	}

	public static void start(boolean showProgress, boolean autoNotify) {
		Activity activity = AMBApplication.getCurrActivity();
		Intent intent = new Intent(activity.getApplicationContext(), ARDownloadService.class);
		intent.putExtra("SHOW_PROGRESS", showProgress);
		intent.putExtra("AUTO_NOTIFY", autoNotify);
		activity.startService(intent);
	}

	private NotificationCompat.Builder createBuilder() {
		final String packName = getApplicationInfo().packageName;
		int smallIconId = getResources().getIdentifier("ic_notify", "drawable", packName);
		// Tapping opens the app through its custom URI scheme keyed by package name.
		Intent mainActIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("ambition-app://" + packName));
		PendingIntent mainActContent = PendingIntent.getActivity(this, 0, mainActIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setContentTitle(getResources().getString(getApplicationInfo().labelRes));
		builder.setSmallIcon(smallIconId);
		builder.setContentIntent(mainActContent);
		builder.setContentText("Downloading...");
		// Indeterminate until the first percentage arrives.
		builder.setProgress(0, 0, true);
		builder.setOngoing(true);

		return builder;
	}

	private native int nativeExecOnce();

	private native double nativeGetPercentage();

}
