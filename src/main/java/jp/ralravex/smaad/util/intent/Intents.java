/*
 * Starts activities from any Context and reports success as a boolean instead of throwing; openUrl
 * builds an ACTION_VIEW intent and routes it through startIntent.
 */
package jp.ralravex.smaad.util.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.ralravex.smaad.util.Logger;

public final class Intents {
	public static boolean startIntent(Context ctx, Intent intent){
		boolean ret=true;
		try{
			ctx.startActivity(intent);
		}catch(Exception e){
			Logger.debug(e);
			// Retries with FLAG_ACTIVITY_NEW_TASK, which a non-Activity context needs; setFlags
			// replaces any flags the intent already had.
			try{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(intent);
			}catch(Exception e2){
				Logger.debug(e2);
				ret=false;
			}
		}
		return ret;
	}
	public static boolean openUrl(Context ctx, String url){
		boolean ret=true;
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			ret=startIntent(ctx, i);
		}catch(Exception e){
			Logger.debug(e);
			ret=false;
		}
		return ret;
	}
}
