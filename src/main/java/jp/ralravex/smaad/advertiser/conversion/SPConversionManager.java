/*
 * Runs the install-conversion flow and keeps its state in Preferences. sendConversion first checks
 * the stored ended, disabled and launched flags and network access, then asks the server about
 * duplicates and natural inflow, then picks one of three conversion paths. The referrer path sends
 * a request whose ReferrerCallback sets the ended or disabled flag. The two site-open paths open a
 * URL and start a fresh SPSmaad resume check, which later asks the server whether the conversion
 * happened. Every later launch reads the flags written here, and the static synchronized methods
 * serialize conversion sends and UID creation.
 */
package jp.ralravex.smaad.advertiser.conversion;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.UUID;

import jp.ralravex.smaad.advertiser.SPSmaad;
import jp.ralravex.smaad.advertiser.conversion.state.ConversionState;
import jp.ralravex.smaad.advertiser.conversion.receiver.SPConversionInstallReceiver;
import jp.ralravex.smaad.advertiser.ltv.SPLTVManager;
import jp.ralravex.smaad.advertising.AdvertisingIdFetcher;
import jp.ralravex.smaad.endpoint.AdUrls;
import jp.ralravex.smaad.endpoint.SdkProduct;
import jp.ralravex.smaad.util.DeviceInfo;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.StringUtil;
import jp.ralravex.smaad.util.http.HttpFetcher;
import jp.ralravex.smaad.util.intent.Intents;
import jp.ralravex.smaad.util.ntp.NtpTime;
import jp.ralravex.smaad.util.prefs.Preferences;

public final class SPConversionManager implements SAINoProguard {

    /**
     * Returns true only when nothing blocks a new conversion; the checks run in order and the
     * first match wins. If a conversion was launched but not finished, the server may be asked
     * after three seconds whether it registered. Status 1 marks it ended and 0 disables it. Status
     * 2 sets neither flag, so a later launch asks again, subject to the launch throttle.
     */
    public static synchronized boolean checkAfterLaunchConversion(ConversionState state) {
        boolean isConversion = true;
        if (isEndedInitConversion(state.getContext())) {
            Logger.debug("already conversion.");
            SPLTVManager.setInWebViewCookie(state.getContext(), getUID(state.getContext()));
            isConversion = false;
        } else if (isDisableConversion(state.getContext())) {
            Logger.debug("invalid conversion.");
            isConversion = false;
        } else if (!DeviceInfo.isNetworkAvailable(state.getContext())) {
            Logger.debug("not connected to the network.");
            isConversion = false;
        } else if (isLaunchedConversion(state)) {
            Logger.debug("already launch conversion.");
            isConversion = false;

            // The throttle counts this launch even when it returns false, so each call changes the
            // stored count.
            if (isEnableConversionWhenLaunchedConversion(state.getContext())) {
                try {
                    Thread.sleep(1000 * 3);
                } catch (Exception ex) {
                }
                // check already conversion
                int status = isAlreadyConversion(state);
                if (status == 1) {
                    Logger.debug("set conversioned.");
                    setEndedInitConversion(state.getContext(), true);
                } else if (status == 0) {
                    Logger.debug("set invalid conversion.");
                    setDisableConversion(state.getContext(), true);
                }
            }
        }
        return isConversion;
    }

    /**
     * Fetches each server status once and caches it in Preferences, where -1 means not fetched
     * yet, then decides from the cached values. The duplicate check takes priority over the
     * natural-inflow check, and each one blocks only when its flag in the state is on.
     */
    private static boolean checkExecuteConversion(ConversionState state) {
        boolean execute = true;
        if (Preferences.getInt(state.getContext(), "smaad_dupulicate_conversion_status", -1) == -1) {
            //status not set.
            int status = isAlreadyConversion(state);
            Logger.debug("get duplicate status." + status);
            // A 2 means the server gave no verdict. If a conversion was already launched, the
            // method returns false without caching, so the next call asks again. Otherwise 2 is
            // cached, and since the block below needs 1, it never blocks.
            if (status == 2) {
                // invalid
                // live page except
                if (isLaunchedConversion(state)) {
                    // live page
                    return false;
                }
            }

            Preferences.putInt(state.getContext(), "smaad_dupulicate_conversion_status", status);
        }
        // The result is stored as 1 or 0, so the server is never asked again, even when a failed
        // request left it false and cached 0.
        if (Preferences.getInt(state.getContext(), "smaad_natural_inflow_status", -1) == -1) {
            //status not set.
            boolean status = isNaturalInFlow(state);
            Logger.debug("get inflow status." + (status ? 1 : 0));
            Preferences.putInt(state.getContext(), "smaad_natural_inflow_status", status ? 1 : 0);
        }

        // Example: with duplicate checking on and a cached 1, the ended flag is set and nothing is
        // sent. With duplicate checking off, a cached 1 is ignored.
        if (state.isCheckDuplicateConversion() && Preferences.getInt(state.getContext(), "smaad_dupulicate_conversion_status", -1) == 1) {
            Logger.debug("already conversion.");
            setEndedInitConversion(state.getContext(), true);
            execute = false;
        } else if (state.isCheckNaturalInFlow() && Preferences.getInt(state.getContext(), "smaad_natural_inflow_status", -1) == 1) {
            Logger.debug("already natural in flow.");
            setDisableConversion(state.getContext(), true);
            execute = false;
        }
        return execute;
    }

    /**
     * A site URL wins over a scheme, and with neither set the install referrer is used. SPSmaad's
     * setters clear the other option, but manifest metadata can set both, and then the URL is
     * used.
     */
    private static void conversion(ConversionState state) {
        if (state.getSiteOpenUrl() != null) {
            // site open
            Logger.debug("launch site open.");
            conversionSiteOpen(state);
        } else if (state.getUrlScheme() != null) {
            // site open re-direct
            Logger.debug("launch site open redirect.");
            conversionSiteOpenRedirect(state);
        } else {
            // referrer
            Logger.debug("launch referrer.");
            conversionReferrer(state);
        }
    }

    /**
     * Marks the referrer as being sent, then reads the install referrer. If it is empty, no flag
     * is set and a later launch tries again. If it does not start with "smaad__", conversion is
     * disabled. Otherwise the launched flag is set before the request, so
     * checkAfterLaunchConversion refuses a resend, and ReferrerCallback records the response.
     */
    public static void conversionReferrer(final ConversionState state) {
        Preferences.putBoolean(state.getContext(), "smaad_referrer_sending", true);

        String referrer = SPConversionInstallReceiver.getInstallReferrer(state.getContext());
        if (StringUtil.isEmpty(referrer)) {
            Logger.debug("not found referrer.");
        } else if (!referrer.startsWith("smaad__")) {
            Logger.debug("referer is not smaad referer.");
            // data set
            setDisableConversion(state.getContext(), true);
        } else {
            // referrer execute
            // data set
            setLaunchedConversion(state.getContext(), true);

            Uri.Builder builder = Uri.parse(AdUrls.getConversionReferrerUrl()).buildUpon();
            builder.appendQueryParameter("affid", referrer);   // affiliate info
            builder.appendQueryParameter("v", SdkProduct.Advertiser.getVersion());
            builder.appendQueryParameter("uu", getUID(state.getContext()));
            // device param
            if (state.isCheckDuplicateConversion()) {
                // mi is sent only with duplicate checking on; isAlreadyConversion queries with the
                // same device id.
                builder.appendQueryParameter("mi", DeviceInfo.getUuid(state.getContext(), state.isUseAdvertisingId()));
            }
            Uri uri = AdUrls.buildUrl(state.getContext(), SdkProduct.Advertiser, builder.build().toString());
            HttpFetcher task = new HttpFetcher(uri.toString(), AdUrls.createMap(state.getContext()), new ReferrerCallback(state));
            task.run();
        }
    }

    private static void conversionSiteOpen(ConversionState state) {
        setLaunchedConversion(state.getContext(), true);

        String scheme;
        String host;
        int index = state.getSiteOpenUrl().indexOf("://");
        if (index == -1) {
            scheme = "http";
            host = state.getSiteOpenUrl();
        } else {
            scheme = state.getSiteOpenUrl().substring(0, index);
            host = state.getSiteOpenUrl().substring(index + 3);
        }
        Uri.Builder builder = Uri.parse(AdUrls.getConversionSiteOpenUrl()).buildUpon();
        builder.appendQueryParameter("appid", state.getAppId());
        builder.appendQueryParameter("s", "1");
        builder.appendQueryParameter("pkid", state.getPackageId());
        builder.appendQueryParameter("cus", scheme);
        builder.appendQueryParameter("cuh", host);
        builder.appendQueryParameter("uu", getUID(state.getContext()));
        // device param
        if (state.isCheckDuplicateConversion()) {
            builder.appendQueryParameter("mi", DeviceInfo.getUuid(state.getContext(), state.isUseAdvertisingId()));
        }
        // di always carries the device id, unlike mi, which depends on duplicate checking.
        builder.appendQueryParameter("di", DeviceInfo.getUuid(state.getContext(), state.isUseAdvertisingId()));
        Uri uri = AdUrls.buildUrl(state.getContext(), SdkProduct.Advertiser, builder.build().toString());
        Intents.openUrl(state.getContext(), uri.toString());

        // resume
        SPSmaad smaad = new SPSmaad(state.getContext());
        // The new SPSmaad has isOnCreate false, so onResume starts SmaadLaunchCheckTask, which
        // asks the server five seconds later whether this conversion was registered.
        smaad.onResume();
    }

    /**
     * Same request as conversionSiteOpen, except that scheme and host are taken directly from the
     * configured values instead of being parsed from a URL.
     */
    private static void conversionSiteOpenRedirect(ConversionState state) {
        setLaunchedConversion(state.getContext(), true);

        Logger.debug(AdUrls.getConversionSiteOpenUrl());

        Uri.Builder builder = Uri.parse(AdUrls.getConversionSiteOpenUrl()).buildUpon();
        builder.appendQueryParameter("appid", state.getAppId());
        builder.appendQueryParameter("s", "1");
        builder.appendQueryParameter("pkid", state.getPackageId());
        builder.appendQueryParameter("cus", state.getUrlScheme());
        builder.appendQueryParameter("cuh", state.getUrlHost());
        builder.appendQueryParameter("uu", getUID(state.getContext()));
        // device param
        if (state.isCheckDuplicateConversion()) {
            builder.appendQueryParameter("mi", DeviceInfo.getUuid(state.getContext(), state.isUseAdvertisingId()));
        }
        builder.appendQueryParameter("di", DeviceInfo.getUuid(state.getContext(), state.isUseAdvertisingId()));
        Uri uri = AdUrls.buildUrl(state.getContext(), SdkProduct.Advertiser, builder.build().toString());
        Logger.debug(uri.toString());
        Intents.openUrl(state.getContext(), uri.toString());

        // resume
        SPSmaad smaad = new SPSmaad(state.getContext());
        smaad.onResume();
    }

    /**
     * Returns 0 until setEndedInitConversion(context, true) stores the time from
     * NtpTime.fetchNtpTime.
     */
    public static long getInitConversionEndedDate(Context context) {
        return Preferences.getLong(context, "smaad_ended_init_conversion_date", 0l);
    }

    /**
     * Reads the time written by setLaunchedConversion. It is a different key from the throttle
     * timestamp in isEnableConversionWhenLaunchedConversion.
     */
    public static long getLaunchedConversionDate(Context context) {
        return Preferences.getLong(context, "smaad_lanched_conversion_time", 0l);
    }

    /**
     * Creates a random UUID on the first call and persists it, and every later call returns the
     * stored value. Being synchronized, two concurrent callers cannot both see an empty value and
     * store different ids.
     */
    public static synchronized String getUID(Context context) {
        String uid = Preferences.getString(context, "smaad_uuid", "");
        if (StringUtil.isEmpty(uid)) {
            uid = UUID.randomUUID().toString();
            Preferences.putString(context, "smaad_uuid", uid);
        }
        return uid;
    }

    /**
     * Returns 1 (already converted), 0 (not converted) or 2 (no verdict). The holder starts at 2
     * and is read as soon as run() returns, so an error, a non-200 status, an unknown body or a
     * callback not yet fired all give 2.
     */
    private static int isAlreadyConversion(ConversionState state) {
        final int[] status = new int[1];
        status[0] = 2;
        Uri uri = AdUrls.buildUrl(state.getContext(), SdkProduct.Advertiser, AdUrls.getApiConversionCheckUrl(), new String[]{"mi", DeviceInfo.getUuid(state.getContext(), state.isUseAdvertisingId())}, new String[]{"pk", state.getPackageId()});
        HttpFetcher task = new HttpFetcher(uri.toString(), AdUrls.createMap(state.getContext()), new DuplicateStatusCallback(status));
        task.run();

        return status[0];
    }

    public static boolean isDisableConversion(Context context) {
        return Preferences.getBoolean(context, "smaad_disable_conversion", false);
    }

    private static boolean isEnableConversionWhenLaunchedConversion(Context context) {
        // the first 15 launches are always allowed; after that at most one check
        // per 15 minutes, and after 25 launches the conversion is disabled
        boolean enable = true;
        // Example: counts 0 to 14 are raised and allowed. For counts 15 to 25, a call is allowed
        // only if 15 minutes have passed since the stored date, and the count rises either way.
        // Once the count exceeds 25, conversion is disabled. Only allowed calls refresh the date,
        // so denied calls do not push the window back.
        int launchCount = Preferences.getInt(context, "smaad_lanched_conversion_count", 0);
        if (launchCount < 15) {
            ++launchCount;
            Preferences.putInt(context, "smaad_lanched_conversion_count", launchCount);
            Preferences.putLong(context, "smaad_lanched_conversion_date", System.currentTimeMillis());
        } else {
            try {
                if (launchCount > 25) {
                    setDisableConversion(context, true);
                    ++launchCount;
                    Preferences.putInt(context, "smaad_lanched_conversion_count", launchCount);
                    enable = false;
                } else {
                    long time = Preferences.getLong(context, "smaad_lanched_conversion_date", 0l);
                    long interval = System.currentTimeMillis() - time;

                    if (interval >= 15 * 60 * 1000) {
                        ++launchCount;
                        Preferences.putInt(context, "smaad_lanched_conversion_count", launchCount);
                        Preferences.putLong(context, "smaad_lanched_conversion_date", System.currentTimeMillis());
                    } else {
                        ++launchCount;
                        Preferences.putInt(context, "smaad_lanched_conversion_count", launchCount);
                        enable = false;
                    }
                }
            } catch (Exception ex) {
                // If anything in the throttled branch throws, the call is counted and allowed, and
                // the date is reset to now.
                Logger.debug(ex);
                ++launchCount;
                Preferences.putInt(context, "smaad_lanched_conversion_count", launchCount);
                Preferences.putLong(context, "smaad_lanched_conversion_date", System.currentTimeMillis());
            }
        }
        return enable;
    }

    public static boolean isEndedInitConversion(Context context) {
        return Preferences.getBoolean(context, "smaad_ended_init_conversion", false);
    }

    public static boolean isLaunchedConversion(ConversionState state) {
        return Preferences.getBoolean(state.getContext(), "smaad_lanched_conversion", false);
    }

    /**
     * Returns true only when NaturalInFlowCallback saw a 200 body starting with "0" before run()
     * returned. Any failure counts as false, and checkExecuteConversion then caches that.
     */
    private static boolean isNaturalInFlow(ConversionState state) {
        final boolean[] naturalInFlow = new boolean[1];
        naturalInFlow[0] = false;
        Uri uri = AdUrls.buildUrl(state.getContext(), SdkProduct.Advertiser, AdUrls.getApiNaturalInFlowUrl(), new String[]{"uid", DeviceInfo.getUuid(state.getContext(), state.isUseAdvertisingId())}, new String[]{"pid", state.getPackageId()});
        HttpFetcher task = new HttpFetcher(uri.toString(), AdUrls.createMap(state.getContext()), new NaturalInFlowCallback(naturalInFlow));
        task.run();
        return naturalInFlow[0];
    }

    /**
     * With advertising-id use on, a missing or failing id returns before any flag is written, so
     * the next launch retries. The && makes the server status checks run only after the
     * after-launch check passes.
     */
    public static synchronized void sendConversion(ConversionState state) {
        if (state.isUseAdvertisingId()) {
            try {
                String advid = AdvertisingIdFetcher.fetchAdvertisingId(state.getContext());
                if (StringUtil.isEmpty(advid)) {
                    throw new Exception();
                }
            } catch (Exception ex) {
                Logger.debug("failed to get advertising id");
                Log.e("SmaAD", "failed to get advertising id");
                return;
            }
            Logger.debug("success to get advertising id");
        }

        // launch check conversion?
        if (checkAfterLaunchConversion(state) && checkExecuteConversion(state)) {
            conversion(state);
        }
    }

    /**
     * Every call in this class passes true, so once the flag is set, checkAfterLaunchConversion
     * refuses all later conversions.
     */
    public static void setDisableConversion(Context context, boolean disable) {
        Preferences.putBoolean(context, "smaad_disable_conversion", disable);
    }

    /**
     * Stores the flag together with a timestamp. Clearing the flag resets the timestamp to 0, the
     * same value getInitConversionEndedDate returns before any conversion.
     */
    public static void setEndedInitConversion(Context context, boolean ended) {
        Preferences.putBoolean(context, "smaad_ended_init_conversion", ended);
        if (ended) {
            long time = NtpTime.fetchNtpTime();
            Preferences.putLong(context, "smaad_ended_init_conversion_date", time);
        } else {
            Preferences.putLong(context, "smaad_ended_init_conversion_date", 0l);
        }
    }

    /**
     * The flag and the current time are always written together, even when launched is false.
     */
    private static void setLaunchedConversion(Context context, boolean launched) {
        Preferences.putBoolean(context, "smaad_lanched_conversion", launched);
        Preferences.putLong(context, "smaad_lanched_conversion_time", System.currentTimeMillis());
    }
}
