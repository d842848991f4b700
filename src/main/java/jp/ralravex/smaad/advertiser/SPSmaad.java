package jp.ralravex.smaad.advertiser;

import android.content.Context;

import jp.ralravex.smaad.advertiser.conversion.SPConversionManager;
import jp.ralravex.smaad.advertiser.conversion.state.ConversionState;
import jp.ralravex.smaad.advertiser.daily.SPDailyManager;
import jp.ralravex.smaad.advertiser.frequency.SPFrequencyManager;
import jp.ralravex.smaad.advertiser.iap.SPIAPManager;
import jp.ralravex.smaad.advertiser.ltv.SPLTVManager;
import jp.ralravex.smaad.util.ApplicationMetaData;
import jp.ralravex.smaad.util.ConfigKey;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.SAINoProguard;
import jp.ralravex.smaad.util.StringUtil;

public final class SPSmaad implements SAINoProguard {

    private boolean isOnCreate = false;
    ConversionState conversionParameter;

    public SPSmaad(Context context) {
        this.conversionParameter = new ConversionState();
        this.conversionParameter.setContext(context);

        // readmanifest
        this.readManifest(context);

        // check uid creation
        SPConversionManager.getUID(context);

        // check send log
        if (SPConversionManager.isEndedInitConversion(context)) {
            SPDailyManager.sendUnsentLog(context);
            SPFrequencyManager.sendUnsentLog(context);
            SPIAPManager.sendUnsentLog(context);
            SPLTVManager.sendUnsentLog(context);
        }
    }

    private void clearSiteOpenScheme() {
        this.conversionParameter.setUrlScheme(null);
        this.conversionParameter.setUrlHost(null);
    }

    private void clearSiteOpenUrl() {
        this.conversionParameter.setSiteOpenUrl(null);
    }

    private void readManifest(Context context) {
        // app id
        String appId = ApplicationMetaData.getMetaData(context, ConfigKey.SMAAD_APP_ID);
        this.conversionParameter.setAppId(appId);

        // scheme
        String scheme = ApplicationMetaData.getMetaData(context, ConfigKey.SMAAD_SCHEME);
        this.conversionParameter.setUrlScheme(scheme);

        // host
        String host = ApplicationMetaData.getMetaData(context, ConfigKey.SMAAD_HOST);
        this.conversionParameter.setUrlHost(host);

        // url
        String url = ApplicationMetaData.getMetaData(context, ConfigKey.SMAAD_URL);
        this.conversionParameter.setSiteOpenUrl(url);

        // package name
        String packageId = ApplicationMetaData.getMetaData(context, ConfigKey.SMAAD_PACKAGENAME);
        this.conversionParameter.setPackageId(packageId);
        if (StringUtil.isEmpty(this.conversionParameter.getPackageId())) {
            this.conversionParameter.setPackageId(context.getPackageName());
        }

        // check duplicate conversion
        String chDuplicateConversion = ApplicationMetaData.getMetaData(context, ConfigKey.SMAAD_CHECK_MOBILEIDENTITY);
        if (!StringUtil.isEmpty(chDuplicateConversion)) {
            this.conversionParameter.setCheckDuplicateConversion("true".equalsIgnoreCase(chDuplicateConversion));
        }

        // check natural in flow
        String chNaturalInFlow = ApplicationMetaData.getMetaData(context, ConfigKey.SMAAD_CHECK_NATURALINFLOW);
        if (!StringUtil.isEmpty(chNaturalInFlow)) {
            this.conversionParameter.setCheckNaturalInFlow("true".equalsIgnoreCase(chNaturalInFlow));
        }

        // use advertising id
        String useAdid = ApplicationMetaData.getMetaData(context, ConfigKey.SMAAD_USE_ADVERTISING_ID);
        if (!StringUtil.isEmpty(useAdid)) {
            this.conversionParameter.setUseAdvertisingId("true".equalsIgnoreCase(useAdid));
        }
    }

    public ConversionState getConversionParameter() {
        return conversionParameter;
    }

    public void onCreate() {
        SPManager.setOutputLog(true);
        Logger.debug(String.format("start conversion: appid:%s packageid:%s checkDuplicateConversion:%s checkNaturalInFlow:%s useAdvertisingID:%s",
                this.conversionParameter.getAppId(),
                this.conversionParameter.getPackageId(),
                this.conversionParameter.isCheckDuplicateConversion() ? "true" : "false",
                this.conversionParameter.isCheckNaturalInFlow() ? "true" : "false",
                this.conversionParameter.isUseAdvertisingId() ? "true" : "false"));
        isOnCreate = true;
        new Thread(new SmaadStartTask(this)).start();
    }

    /**
     * <p>required to implement in OnResume event.<p/>
     */
    public void onResume() {
        if (!isOnCreate) {
            SPManager.setOutputLog(true);
            new Thread(new SmaadLaunchCheckTask(this)).start();
        }
        isOnCreate = false;
    }

    /**
     * <p>natural in flow check.<p/>
     *
     * @param enabled is natural in flow check.
     */
    public void setCheckNaturalInFlow(boolean enabled) {
        this.conversionParameter.setCheckNaturalInFlow(enabled);
    }

    /**
     * <p>duplicate conversion check.<p/>
     *
     * @param enabled is duplicate conversion check.
     */
    public void setDuplicateConversion(boolean enabled) {
        this.conversionParameter.setCheckDuplicateConversion(enabled);
    }

    /**
     * <p>do the site open as extension of scheme and host.<br>
     * (uses the package name of the application)<p/>
     *
     * @param appid  application(service) id
     * @param scheme url scheme
     * @param host   url host
     */
    public void setSiteOpenScheme(String appid, String scheme, String host) {
        this.setSiteOpenScheme(appid, conversionParameter.getContext().getPackageName(), scheme, host);
    }

    /**
     * <p>do the site open as extension of scheme and host.<p/>
     *
     * @param appid     application(service) id
     * @param packageId package id
     * @param scheme    url scheme
     * @param host      url host
     */
    public void setSiteOpenScheme(String appid, String packageId, String scheme, String host) {
        this.clearSiteOpenUrl();

        this.conversionParameter.setAppId(appid);
        this.conversionParameter.setPackageId(packageId);
        this.conversionParameter.setUrlScheme(scheme);
        this.conversionParameter.setUrlHost(host);
    }

    /**
     * <p>do the site open with the given url.<br>
     * (uses the package name of the application)<p/>
     *
     * @param appid application(service) id
     * @param url   site url
     */
    public void setSiteOpenUrl(String appid, String url) {
        this.setSiteOpenUrl(appid, conversionParameter.getContext().getPackageName(), url);
    }

    /**
     * <p>do the site open with the given url.<p/>
     *
     * @param appid     application(service) id
     * @param packageId package id
     * @param url       site url
     */
    public void setSiteOpenUrl(String appid, String packageId, String url) {
        this.clearSiteOpenScheme();

        this.conversionParameter.setAppId(appid);
        this.conversionParameter.setPackageId(packageId);
        this.conversionParameter.setSiteOpenUrl(url);
    }
}
