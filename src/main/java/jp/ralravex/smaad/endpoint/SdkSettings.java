/*
 * Static facade that passes image cache and logging settings on to ImageCache and Logger with no
 * checks of its own, so each call's effect, including any limits on maxDiskSize, depends entirely
 * on those classes.
 */
package jp.ralravex.smaad.endpoint;

import android.content.Context;

import jp.ralravex.smaad.util.imagecache.ImageCache;
import jp.ralravex.smaad.util.Logger;

public final class SdkSettings {
    public static void clearDiskCache(Context context) {
        ImageCache.clearDiskCache(context);
    }

    public static void setMaxDiskSize(Context context, long maxDiskSize) {
        ImageCache.setMaxDiskSize(context, maxDiskSize);
    }

    public static void setImageCacheEnabled(Context context, boolean imageCacheEnabled) {
        ImageCache.setEnabled(context, imageCacheEnabled);
    }

    public static void setLogEnabled(boolean logEnabled) {
        Logger.setEnabled(logEnabled);
    }
}
