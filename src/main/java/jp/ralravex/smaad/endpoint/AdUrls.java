/*
 * Resolves endpoint URLs from a static table built once when the class loads. An outer map keyed
 * by Environment holds one map per environment from UrlKey to URL string, and the fixed
 * environment field picks which inner map every getter reads through currentUrlMap. buildUrl does
 * not use that table: it takes any base URL, appends the caller's key/value pairs and then
 * identifying parameters (SDK version, package name, app version, advertising id), and can force
 * the scheme to http on old Android releases. The maps are plain HashMaps written only in the
 * static initializer, which the JVM runs once before any other access, and are only read after
 * that.
 */
package jp.ralravex.smaad.endpoint;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import jp.ralravex.smaad.advertising.AdvertisingIdFetcher;

public final class AdUrls {
    /**
     * Selects the inner map for every getter at once. It must name an environment that the static
     * block fills; otherwise currentUrlMap returns null and each getter throws
     * NullPointerException on the chained get.
     */
    private static final Environment environment = Environment.Release;

    /**
     * Has no synchronization; it stays consistent because all writes happen during class
     * initialization, which the JVM completes before another thread can read the field.
     */
    private static final Map<Environment, Map<UrlKey, String>> urlsByEnvironment = new HashMap<Environment, Map<UrlKey, String>>();

    /**
     * A plain HashMap lookup, so it returns null for an environment with no entry rather than
     * falling back to another environment.
     */
    private static Map<UrlKey, String> currentUrlMap() {
        return urlsByEnvironment.get(environment);
    }

    static {
        // Each environment's inner map is put into the outer map before its entries are added
        // through get; moving a get above its put would throw NullPointerException and abort class
        // loading. The three blocks are not a simple host swap: ImpressionUrl and the three mpo
        // conversion URLs use different paths in Debug than in Staging or Release, so a new key
        // has to be written out in every block.
        urlsByEnvironment.put(Environment.Debug, new HashMap<UrlKey, String>());
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.NiWallUrl, "http://dev.adnetwork.example/niwall/getJson.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.NiWallPageUrl, "http://dev.adnetwork.example/niwall/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.RewardWallUrl, "http://dev.adnetwork.example/rewardwall/getJson.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.RewardWallPageUrl, "http://dev.adnetwork.example/rewardwall/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.AdIconUrl, "http://dev.adnetwork.example/api/ad_data/iconbanner.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.AdInterstitialUrl, "http://dev.adnetwork.example/api/ad_data/interstitial.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.AdWallUrl, "http://dev.adnetwork.example/moreApps/dataCSV2.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ConversionWallUrl, "http://dev.adnetwork.example/ping/moreapps");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ConversionRewardWallUrl, "http://dev.adnetwork.example/ping/rewardwall_nosdk");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ConversionNiWallUrl, "https://dev.adnetwork.example/ping/moreapps");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ImpressionUrl, "http://dev.adnetwork.example/jfever/imp/index.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ConversionDailyUrl, "http://dev.adnetwork.example/mpo/index.php?mpo=daily&pf=android");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ConversionCountUrl, "http://dev.adnetwork.example/mpo/index.php?mpo=freq&pf=android");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ConversionPaymentUrl, "http://dev.adnetwork.example/mpo/index.php?mpo=iap&pf=android");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.PageWallUrl, "http://dev.adnetwork.example/moreApps/2/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.PageWallRootUrl, "http://dev.adnetwork.example/moreApps/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.PageAdServerUrl, "http://dev.adnetwork.example");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.PageAdBannerUrl, "http://dev.adnetwork.example/getAd.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.PageAdBannerRedirectUrl, "http://dev.adnetwork.example/redirectAd.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.PageAdRotationJSONPUrl, "http://dev.adnetwork.example/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.PageAdRotationUrl, "http://dev.adnetwork.example/rotationAd.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ApiNaturalInFlowUrl, "http://dev.adnetwork.example/api/natural_inflow/inflowCheck.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ApiConversionCheckUrl, "http://dev.adnetwork.example/ping/didconversion");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ConversionSiteOpenUrl, "http://dev.adnetwork.example/pingFromAppliRdr.php");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.ConversionReferrerUrl, "http://dev.adnetwork.example/ping/referrer");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.LtvUrl, "http://dev.adnetwork.example/ltvFromAppli.php");
        // From AdMoveCutinUrl down, each entry points at the same host and path in all three
        // environments, so changing the environment field does not move these requests. The NiWall
        // and RewardWall button entries also share paths with each other.
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.AdMoveCutinUrl, "http://aa.adnetwork.example/get_mci/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.AdMoveCutinImpressionUrl, "http://aa.adnetwork.example/mci_imp/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.MoveCutinButtonImpressionUrl, "http://aa.adnetwork.example/mci_btn_imp/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.MoveCutinButtonClickNotifyUrl, "http://aa.adnetwork.example/mci_btn_click/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.NiWallButtonImpressionUrl, "http://aa.adnetwork.example/wall_btn_imp/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.NiWallButtonClickImpressionUrl, "http://aa.adnetwork.example/wall_btn_click/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.RewardWallButtonImpressionUrl, "http://aa.adnetwork.example/wall_btn_imp/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.RewardWallButtonClickImpressionUrl, "http://aa.adnetwork.example/wall_btn_click/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.AdNativeUrl, "http://aa.adnetwork.example/get_nad/");
        urlsByEnvironment.get(Environment.Debug).put(UrlKey.AdNativeImpressionUrl, "http://aa.adnetwork.example/nad_imp/");
        // Staging follows the same key order as Debug; a key left out here would make the matching
        // getter return null only when Staging is selected.
        urlsByEnvironment.put(Environment.Staging, new HashMap<UrlKey, String>());
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.NiWallUrl, "http://staging.adnetwork.example/niwall/getJson.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.NiWallPageUrl, "http://staging.adnetwork.example/niwall/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.RewardWallUrl, "http://staging.adnetwork.example/rewardwall/getJson.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.RewardWallPageUrl, "http://staging.adnetwork.example/rewardwall/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.AdIconUrl, "http://staging.adnetwork.example/api/ad_data/iconbanner.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.AdInterstitialUrl, "http://staging.adnetwork.example/api/ad_data/interstitial.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.AdWallUrl, "http://staging.adnetwork.example/moreApps/dataCSV2.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ConversionWallUrl, "http://staging.adnetwork.example/ping/moreapps");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ConversionRewardWallUrl, "http://staging.adnetwork.example/ping/rewardwall_nosdk");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ConversionNiWallUrl, "https://staging.adnetwork.example/ping/moreapps");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ImpressionUrl, "http://staging.adnetwork.example/jfever/imp/index.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ConversionDailyUrl, "http://staging.adnetwork.example/mpoFromAppli.php?mpo=daily&pf=android");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ConversionCountUrl, "http://staging.adnetwork.example/mpoFromAppli.php?mpo=freq&pf=android");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ConversionPaymentUrl, "http://staging.adnetwork.example/mpoFromAppli.php?mpo=iap&pf=android");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.PageWallUrl, "http://staging.adnetwork.example/moreApps/2/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.PageWallRootUrl, "http://staging.adnetwork.example/moreApps/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.PageAdServerUrl, "http://staging.adnetwork.example");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.PageAdBannerUrl, "http://staging.adnetwork.example/getAd.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.PageAdBannerRedirectUrl, "http://staging.adnetwork.example/redirectAd.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.PageAdRotationJSONPUrl, "http://staging.adnetwork.example/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.PageAdRotationUrl, "http://staging.adnetwork.example/rotationAd.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ApiNaturalInFlowUrl, "http://staging.adnetwork.example/api/natural_inflow/inflowCheck.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ApiConversionCheckUrl, "http://staging.adnetwork.example/ping/didconversion");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ConversionSiteOpenUrl, "http://staging.adnetwork.example/pingFromAppliRdr.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.ConversionReferrerUrl, "http://staging.adnetwork.example/ping/referrer");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.LtvUrl, "http://staging.adnetwork.example/ltvFromAppli.php");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.AdMoveCutinUrl, "http://aa.adnetwork.example/get_mci/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.AdMoveCutinImpressionUrl, "http://aa.adnetwork.example/mci_imp/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.MoveCutinButtonImpressionUrl, "http://aa.adnetwork.example/mci_btn_imp/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.MoveCutinButtonClickNotifyUrl, "http://aa.adnetwork.example/mci_btn_click/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.NiWallButtonImpressionUrl, "http://aa.adnetwork.example/wall_btn_imp/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.NiWallButtonClickImpressionUrl, "http://aa.adnetwork.example/wall_btn_click/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.RewardWallButtonImpressionUrl, "http://aa.adnetwork.example/wall_btn_imp/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.RewardWallButtonClickImpressionUrl, "http://aa.adnetwork.example/wall_btn_click/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.AdNativeUrl, "http://aa.adnetwork.example/get_nad/");
        urlsByEnvironment.get(Environment.Staging).put(UrlKey.AdNativeImpressionUrl, "http://aa.adnetwork.example/nad_imp/");
        // Release uses https for most entries, but the two PageAdRotation entries and the
        // shared-host entries at the end keep http, so their scheme does not follow the rest of
        // the table.
        urlsByEnvironment.put(Environment.Release, new HashMap<UrlKey, String>());
        urlsByEnvironment.get(Environment.Release).put(UrlKey.NiWallUrl, "https://ad.adnetwork.example/niwall/getJson.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.NiWallPageUrl, "https://ad.adnetwork.example/niwall/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.RewardWallUrl, "https://ad.adnetwork.example/rewardwall/getJson.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.RewardWallPageUrl, "https://ad.adnetwork.example/rewardwall/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.AdIconUrl, "https://ad.adnetwork.example/api/ad_data/iconbanner.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.AdInterstitialUrl, "https://ad.adnetwork.example/api/ad_data/interstitial.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.AdWallUrl, "https://ad.adnetwork.example/moreApps/dataCSV2.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ConversionWallUrl, "https://ad.adnetwork.example/ping/moreapps");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ConversionRewardWallUrl, "https://ad.adnetwork.example/ping/rewardwall_nosdk");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ConversionNiWallUrl, "https://ad.adnetwork.example/ping/moreapps");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ImpressionUrl, "https://ad.adnetwork.example/track.jpg");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ConversionDailyUrl, "https://ad.adnetwork.example/mpoFromAppli.php?mpo=daily&pf=android");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ConversionCountUrl, "https://ad.adnetwork.example/mpoFromAppli.php?mpo=freq&pf=android");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ConversionPaymentUrl, "https://ad.adnetwork.example/mpoFromAppli.php?mpo=iap&pf=android");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.PageWallUrl, "https://ad.adnetwork.example/moreApps/2/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.PageWallRootUrl, "https://ad.adnetwork.example/moreApps/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.PageAdServerUrl, "https://ad.adnetwork.example");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.PageAdBannerUrl, "https://ad.adnetwork.example/getAd.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.PageAdBannerRedirectUrl, "https://ad.adnetwork.example/redirectAd.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.PageAdRotationJSONPUrl, "http://rt.adnetwork.example/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.PageAdRotationUrl, "http://ad.adnetwork.example/rotationAd.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ApiNaturalInFlowUrl, "https://ad.adnetwork.example/api/natural_inflow/inflowCheck.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ApiConversionCheckUrl, "https://ad.adnetwork.example/ping/didconversion");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ConversionSiteOpenUrl, "https://ad.adnetwork.example/pingFromAppliRdr.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.ConversionReferrerUrl, "https://ad.adnetwork.example/ping/referrer");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.LtvUrl, "https://ad.adnetwork.example/ltvFromAppli.php");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.AdMoveCutinUrl, "http://aa.adnetwork.example/get_mci/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.AdMoveCutinImpressionUrl, "http://aa.adnetwork.example/mci_imp/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.MoveCutinButtonImpressionUrl, "http://aa.adnetwork.example/mci_btn_imp/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.MoveCutinButtonClickNotifyUrl, "http://aa.adnetwork.example/mci_btn_click/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.NiWallButtonImpressionUrl, "http://aa.adnetwork.example/wall_btn_imp/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.NiWallButtonClickImpressionUrl, "http://aa.adnetwork.example/wall_btn_click/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.RewardWallButtonImpressionUrl, "http://aa.adnetwork.example/wall_btn_imp/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.RewardWallButtonClickImpressionUrl, "http://aa.adnetwork.example/wall_btn_click/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.AdNativeUrl, "http://aa.adnetwork.example/get_nad/");
        urlsByEnvironment.get(Environment.Release).put(UrlKey.AdNativeImpressionUrl, "http://aa.adnetwork.example/nad_imp/");
    }

    /**
     * Returns a new, empty, raw-typed HashMap on each call and never reads ctx. The synchronized
     * modifier locks the AdUrls class object, but the body touches no shared state.
     */
    public static synchronized Map createMap(Context ctx) {
        return new HashMap();
    }

    /**
     * Delegates with httpsFallbackEnabled set to false, so the scheme of baseUrl is kept on every
     * Android release.
     */
    public static Uri buildUrl(Context context, SdkProduct sdkProduct, String baseUrl, String[]... query) {
        return buildUrl(context, sdkProduct, false, baseUrl, query);
    }

    public static Uri buildUrl(Context context, SdkProduct sdkProduct, boolean httpsFallbackEnabled, String baseUrl, String[]... query) {
        Uri.Builder b = Uri.parse(baseUrl).buildUpon();

        // The varargs array itself is null only when a caller passes an explicit null; passing no
        // pairs gives an empty array, which the loop skips.
        if (query != null) {
            for (String[] q : query) {
                // Null or empty pair arrays are skipped silently, so a caller can pass optional
                // pairs without filtering them first.
                if (q == null || q.length == 0) {
                    continue;
                }

                String key = null;
                String queryData = null;

                // A one-element array becomes a key with an empty value, and elements after index
                // 1 are ignored. For example, {"a"} gives "a=" and {"a","b","c"} gives "a=b".
                if (q.length == 1) {
                    key = q[0];
                } else if (q.length > 1) {
                    key = q[0];
                    queryData = q[1];
                }

                // The key is null only when q[0] itself is null, and that pair is dropped. A null
                // value is sent as an empty string, so the key still appears.
                if (key != null) {
                    b.appendQueryParameter(key, queryData == null ? "" : queryData);
                }
            }
        }

        // sdkProduct must not be null or this line throws NullPointerException.
        b.appendQueryParameter("version", sdkProduct.getVersion()); 
        b.appendQueryParameter("app", context.getPackageName());
        try {
            // getPackageInfo throws NameNotFoundException if the package cannot be found. Catching
            // Exception here lets the URL be built without app_version instead of failing the
            // whole call.
            b.appendQueryParameter("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // app_version is left out when the package info cannot be read
        }
        // Called directly on the calling thread, so buildUrl does not return until the fetcher
        // does.
        b.appendQueryParameter("android_advertising_id", AdvertisingIdFetcher.fetchAdvertisingId(context));
        if (httpsFallbackEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            b.scheme("http");
        }
        // Uri.Builder.build returns an immutable Uri, and later calls on the builder would not
        // change it.
        return b.build();
    }

    /**
     * Like every getter below, this reads through currentUrlMap, so the result follows the
     * environment field. All three environment blocks define this key, so it is not null as the
     * table stands. The value already carries mpo and pf query parameters, and buildUrl appends
     * its own after them.
     */
    public static String getConversionDailyUrl() {
        return currentUrlMap().get(UrlKey.ConversionDailyUrl);
    }

    /**
     * Same mpo endpoint as the daily URL but with a different mpo value, so the server tells the
     * two apart only by that parameter.
     */
    public static String getConversionCountUrl() {
        return currentUrlMap().get(UrlKey.ConversionCountUrl);
    }

    /**
     * Shares its path with the daily and count URLs in each environment and differs only in the
     * mpo value.
     */
    public static String getConversionPaymentUrl() {
        return currentUrlMap().get(UrlKey.ConversionPaymentUrl);
    }

    /**
     * Set in all three environment blocks; only its host and scheme change between them.
     */
    public static String getApiNaturalInFlowUrl() {
        return currentUrlMap().get(UrlKey.ApiNaturalInFlowUrl);
    }

    /**
     * Set in all three environment blocks, with the same path in each.
     */
    public static String getApiConversionCheckUrl() {
        return currentUrlMap().get(UrlKey.ApiConversionCheckUrl);
    }

    /**
     * Set in all three environment blocks, with the same path in each.
     */
    public static String getConversionSiteOpenUrl() {
        return currentUrlMap().get(UrlKey.ConversionSiteOpenUrl);
    }

    /**
     * Set in all three environment blocks, with the same path in each.
     */
    public static String getConversionReferrerUrl() {
        return currentUrlMap().get(UrlKey.ConversionReferrerUrl);
    }

    /**
     * Like the getters above, this returns a raw base URL, and the caller adds identifying
     * parameters, for example by passing the result to buildUrl.
     */
    public static String getLtvUrl() {
        return currentUrlMap().get(UrlKey.LtvUrl);
    }
}
