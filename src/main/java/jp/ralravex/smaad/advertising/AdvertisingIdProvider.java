/*
 * Queries Play Services for the advertising ID and reduces every "no ID" outcome to an empty
 * string, while lookup failures are thrown to the caller, which AdvertisingIdFetcher catches. It
 * is meant to be reached only after a check that the Play Services classes exist.
 */
package jp.ralravex.smaad.advertising;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

import jp.ralravex.smaad.util.StringUtil;

public final class AdvertisingIdProvider {

    public static String queryAdvertisingId(Context context)
            throws GooglePlayServicesNotAvailableException,
            GooglePlayServicesRepairableException, IOException {

        String adId = "";
        // Any status other than SUCCESS, such as missing or outdated services, ends the lookup
        // with an empty string before the ID client is used.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            return adId;
        }

        // This call blocks while it talks to Play Services, and its IOException and Play Services
        // exceptions propagate out of this method.
        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        if (adInfo != null) {
            adId = adInfo.getId();
            // A null or empty ID is reported as "", so callers only need to test for emptiness; a
            // null info object also leaves the result as "".
            if(StringUtil.isEmpty(adId)) {
                return "";
            }
        }
        return adId;
    }
}
