/*
 * Mutable record of one cached uri. AudioCacheMap changes its package-private fields under its own
 * lock, and outside the package only the state and the saved flag can be read.
 */
package com.selrinex;

/** CacheItem holds the cache record of one audio uri */
public class CacheItem {

	/** The states a cached item goes through */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
		PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** The uri is the key of the item in the cache map */
	final String uri;
	/**
	 * Empty means no file yet.
	 */
	String fileName = "";
	/** True once the item's file was fully downloaded */
	boolean saved;
	/**
	 * Kept as the map's callers set it; nothing here checks it against the file.
	 */
	int bytes;
	CacheState state = CacheState.NONE;

	CacheItem(String uri) {
		this.uri = uri;
	}

	/** A neutral item, for a uri that is not in the cache */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	public CacheState getState() {
		return state;
	}

	/** The same flag the cache reports through isSaved */
	public boolean isComplete() {
		return saved;
	}
}
