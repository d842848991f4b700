/*
 * Concrete cache that passes maxSize through; a value of zero or less throws.
 */
package jp.ralravex.smaad.util.lrucache;

public class DefaultLruCache
		extends CacheBase {

	public DefaultLruCache(int maxSize) {
		super(maxSize);
	}
}
