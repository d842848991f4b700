/*
 * Holds the size limit and the hit and miss counters of a cache backed by a LinkedHashMap, and
 * reports them as text.
 */
package jp.ralravex.smaad.util.cache;

import java.util.LinkedHashMap;

public class LruCache {

	private final LinkedHashMap map;
	
	private int maxSize;
	private int hitCount;
	private int missCount;

	public LruCache(int maxSize) {
		if (maxSize <= 0) {
			throw new IllegalArgumentException("maxSize <= 0");
		}
		this.maxSize = maxSize;
		// With access order set to true, iteration runs from the least to the most recently used
		// entry.
		this.map = new LinkedHashMap(0, 0.75f, true);
	}

	/**
	 * Returns a string containing a concise, human-readable description
	 * of this object.
	 */
	@Override
	public final synchronized String toString() {
		int accesses = hitCount + missCount;
		// This is a whole-number percentage of hits: 3 hits and 1 miss give 300 / 4 = 75, and zero
		// accesses give 0 instead of dividing by zero.
		int hitPercent = accesses != 0 ? (100 * hitCount / accesses) : 0;
		return String.format("LruCache[maxSize=%d,hits=%d,misses=%d,hitRate=%d%%]",
				maxSize, hitCount, missCount, hitPercent);
	}
}
