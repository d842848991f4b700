package jp.ralravex.smaad.endpoint;

import android.content.Context;

import jp.ralravex.smaad.util.imagecache.ImageCache;
import jp.ralravex.smaad.util.Logger;

public final class SdkSettings {
    public static void init(Context context) {
        ImageCache.clearDiskCache(context);
    }

    public static void initWithInterval(Context context, long imageCacheExpiredIntervalDays) {
        ImageCache.setMaxDiskSize(context, imageCacheExpiredIntervalDays);
    }

    public static void initWithOption(Context context, boolean imageCacheEnabled) {
        ImageCache.setEnabled(context, imageCacheEnabled);
    }

    public static void setLogEnabled(boolean logEnabled) {
        Logger.setEnabled(logEnabled);
    }
}
