/*
 * Creates an LRU cache adapter of the given size that refers back to this object.
 */
package jp.ralravex.smaad.util.lrucache;

import jp.ralravex.smaad.util.cache.LruCache;

public abstract class CacheBase {

	private final LruCache cache;

	public CacheBase(int maxSize) {
		cache = new LruCacheAdapter(this, maxSize);
	}
}
