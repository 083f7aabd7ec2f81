/*
 * AudioCacheMap calls it only for a real state change, outside its lock.
 */
package com.selrinex;

/** Told of every change of an item's cache state */
public interface AudioCacheListener {
	void onStateChanged(String uri, CacheItem.CacheState state);
}
