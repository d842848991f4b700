/*
 * Gets the Google advertising ID as text, or an empty string when the Play Services library is
 * absent or the lookup fails.
 */
package jp.ralravex.smaad.advertising;

import android.content.Context;

import jp.ralravex.smaad.reflect.ReflectionHelper;
import jp.ralravex.smaad.util.Logger;

public final class AdvertisingIdFetcher {

    public static String fetchAdvertisingId(Context context) {
        String adId = "";
        // The class is looked up by name first, so AdvertisingIdProvider, whose code refers to
        // Play Services types, is only called when that library can be loaded.
        if(ReflectionHelper.forName( "com.google.android.gms.common.GooglePlayServicesUtil" ) == null)
        {
            Logger.debug( "not found GooglePlayServicesUtil" );
            return adId;
        }
        try {
            adId = AdvertisingIdProvider.queryAdvertisingId(context);
        }
        catch (final Exception e) {
            Logger.error(e);
        }

        return adId;
    }
}
