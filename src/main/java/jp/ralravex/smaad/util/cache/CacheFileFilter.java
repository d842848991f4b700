/*
 * Accepts only file names that begin with "cache_" (case-sensitive) and ignores the directory
 * argument.
 */
package jp.ralravex.smaad.util.cache;

import java.io.File;
import java.io.FilenameFilter;

final class CacheFileFilter
	implements FilenameFilter {
	
	@Override
	public boolean accept(File dir, String filename) {
		return filename.startsWith("cache_");
	}
}
