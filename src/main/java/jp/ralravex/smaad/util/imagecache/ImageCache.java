/*
 * Holds process-wide image cache settings in static fields: a memory LRU sized 3 * 1024 * 1024, a
 * 50 MiB disk limit, an enabled flag and two fixed thread pools. Turning the cache off, either
 * directly or through a non-positive disk size, deletes the smaadimagecache directory and empties
 * the table in ImageCacheDatabase.
 */
package jp.ralravex.smaad.util.imagecache;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.ralravex.smaad.util.FileUtil;
import jp.ralravex.smaad.util.Logger;
import jp.ralravex.smaad.util.lrucache.DefaultLruCache;
import jp.ralravex.smaad.util.cache.CacheFiles;
import jp.ralravex.smaad.util.imagecache.db.ImageCacheDatabase;
import jp.ralravex.smaad.util.sqlite.TableHelper;

public final class ImageCache {

	private static DefaultLruCache memoryCache = new DefaultLruCache(3 * 1024 * 1024);
	private static CacheFiles diskCache = null;
	private static boolean enabled = true;
	private static long maxDiskSize = 50 * 1024 * 1024;
	private static ExecutorService loadExecutor = Executors.newFixedThreadPool(2);
	private static ExecutorService writeExecutor = Executors.newFixedThreadPool(1);
	private static final List pending = new ArrayList();

	/**
	 * Files are deleted first, then the database rows. A database failure is only logged, and
	 * closeQuietly accepts the null helper left when the constructor throws.
	 */
	public static void clearDiskCache(Context context){
		FileUtil.deleteRecursively(FileUtil.getCacheDirectory(context, "smaadimagecache"));
		ImageCacheDatabase cache = null;
		try{
			cache = new ImageCacheDatabase(context);
			cache.clear();
		}catch(Exception e){
			Logger.debug(e);
		}finally{
			TableHelper.closeQuietly(cache);
		}
	}

	public static void setMaxDiskSize(Context context, long maxDiskSize) {
		ImageCache.maxDiskSize = maxDiskSize;
		// Zero or a negative size means no disk cache, so the cache is disabled, which also clears
		// it on disk.
		if (ImageCache.maxDiskSize <= 0) {
			setEnabled(context, false);
			diskCache = null;
		}
	}
	public static void setEnabled(Context context, boolean enabled) {
		ImageCache.enabled = enabled;
		if (!enabled) {
			clearDiskCache(context);
		}
	}
}
