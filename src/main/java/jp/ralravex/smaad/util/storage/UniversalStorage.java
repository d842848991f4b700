/*
 * Keeps string values by key in memory and in files under a directory named Universally, in
 * app-internal storage and, when permitted, in three external locations. get loads a key from disk
 * on its first lookup and remembers the result, including a miss. put updates memory and then
 * writes the StringCipher.encrypt output to every directory.
 */
package jp.ralravex.smaad.util.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.ralravex.smaad.util.FileUtil;
import jp.ralravex.smaad.util.PermissionChecker;
import jp.ralravex.smaad.util.StringUtil;
import jp.ralravex.smaad.util.crypto.StringCipher;

public final class UniversalStorage {
	/**
	 * Filled once by initDirs, and the order decides which copy a read prefers, with app-internal
	 * first.
	 */
	private static final List dirs = new ArrayList();
	private static final HashMap cache = new HashMap();
	public static String get(Context ctx, String key) {
		String uid = null;
		synchronized (cache) {
			// A key that was looked up and not found maps to null but still counts as present, so
			// its files are read only once.
			if (!cache.containsKey(key)) {
				loadFromDisk(ctx, key);
			}
			uid = (String) cache.get(key);
		}
		return uid;
	}

	private static void initDirs(Context ctx) {
		synchronized (dirs) {
			// Directories are chosen only on the first call, so a permission granted later adds no
			// external ones.
			if (dirs.size() == 0) {
				dirs.add(new File(ctx.getFilesDir(), "Universally"));
				if (PermissionChecker.hasPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE")) {
					dirs.add(new File(Environment.getExternalStorageDirectory(), "Universally"));
					dirs.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Universally"));
					dirs.add(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Universally"));
				}
			}
		}
	}

	public static void put(Context ctx, String key, String value) {
		synchronized (cache) {
			cache.put(key, value);
			saveToDisk(ctx, key, value);
		}
	}

	private static void loadFromDisk(Context ctx, String key) {
		initDirs(ctx);
		// The file name is the key's hashCode as text, so key "abc" gives file 96354 (97*961 +
		// 98*31 + 99).
		final String fileName = String.valueOf(key.hashCode());
		final Iterator it = dirs.iterator();
		File d;
		File f;
		String enc;
		String dec;
		boolean readed = false;
		while (it.hasNext()) {
			d = (File) it.next();
			f = new File(d, fileName);
			if (f.exists()) {
				enc = FileUtil.readFile(f, "UTF-8");
				// An empty file is skipped and the next directory is tried.
				if (!StringUtil.isEmpty(enc)) {
					dec = StringCipher.decrypt(enc);
					cache.put(key, dec);
					readed = true;
					break;
				}
			}
		}
		if (!readed) {
			cache.put(key, null);
		}
	}

	private static void saveToDisk(Context ctx, String key, String value) {
		initDirs(ctx);
		final String fileName = String.valueOf(key.hashCode());
		final Iterator it = dirs.iterator();
		File d;
		File f;
		String enc = StringCipher.encrypt(value);
		while (it.hasNext()) {
			d = (File) it.next();
			// Each directory has its own try, so a failure in one does not stop writes to the
			// rest.
			try {
				if (!d.exists()) {
					d.mkdirs();
				}
				f = new File(d, fileName);
				FileUtil.writeFile(f, enc, "UTF-8");
			} catch (Exception e) {
			}
		}
	}
}
