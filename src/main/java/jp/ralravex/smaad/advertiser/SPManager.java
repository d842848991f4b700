/*
 * Static entry points for SDK settings. Each method passes its arguments unchanged to one
 * SdkSettings call, covering clearing the disk cache, the cache capacity, log output and whether
 * the image cache is used.
 */
package jp.ralravex.smaad.advertiser;

import android.content.Context;

import jp.ralravex.smaad.endpoint.SdkSettings;
import jp.ralravex.smaad.util.SAINoProguard;

public class SPManager implements SAINoProguard {
    public static void deleteDiskCache(Context context) {
        SdkSettings.clearDiskCache(context);
    }

    public static void setDiskCacheCapacity(Context context, long capacity) {
        SdkSettings.setMaxDiskSize(context, capacity);
    }

    public static void setOutputLog(boolean flg) {
        SdkSettings.setLogEnabled(flg);
    }

    public static void setUseDiskCache(Context context, boolean flg) {
        SdkSettings.setImageCacheEnabled(context, flg);
    }

}
