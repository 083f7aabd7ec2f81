/*
 * Both switches return true on every call, so code that branches on them always takes the enabled
 * path.
 */
package com.selrinex;

/**
 * The cache switches. The app has no cache preference, so these are fixed: the cache is on, a
 * complete file is kept while it exists, and queued items are downloaded.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** Whether files may be saved to and deleted from the cache */
	public static boolean isCacheEnabled() {
		return true;
	}

	/** Whether items left queued are downloaded automatically */
	public static boolean isAutoDownload() {
		return true;
	}
}
