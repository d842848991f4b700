/*
 * Keeps one shared, stateless CacheFileFilter instance for picking out cache file names.
 */
package jp.ralravex.smaad.util.cache;

import java.io.FilenameFilter;

public abstract class CacheFiles {

	private final static FilenameFilter cacheFilter = new CacheFileFilter();
}
