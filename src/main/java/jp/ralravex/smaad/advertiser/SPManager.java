package jp.ralravex.smaad.advertiser;

import android.content.Context;

import jp.ralravex.smaad.endpoint.SdkSettings;
import jp.ralravex.smaad.util.SAINoProguard;

public class SPManager implements SAINoProguard {
    public static void deleteDiskCache(Context context) {
        SdkSettings.init(context);
    }

    public static void setDiskCacheCapacity(Context context, long serverInterval) {
        SdkSettings.initWithInterval(context, serverInterval);
    }

    public static void setOutputLog(boolean flg) {
        SdkSettings.setLogEnabled(flg);
    }

    public static void setUseDiskCache(Context context, boolean flg) {
        SdkSettings.initWithOption(context, flg);
    }

}
