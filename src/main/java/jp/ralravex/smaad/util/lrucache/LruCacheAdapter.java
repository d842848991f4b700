/*
 * LruCache subclass that keeps a reference to the CacheBase that created it.
 */
package jp.ralravex.smaad.util.lrucache;

import jp.ralravex.smaad.util.cache.LruCache;

class LruCacheAdapter extends LruCache {

	final CacheBase owner;

	LruCacheAdapter(CacheBase owner, int maxSize) {
		super(maxSize);
		this.owner = owner;
	}
}
