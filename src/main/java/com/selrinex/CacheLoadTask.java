/*
 * AudioCacheMap implements these: getters return neutral values for unknown uris, setters add the
 * item, and setState and setBytesAndState tell the listener about a real change.
 */
package com.selrinex;

/** The calls of the audio cache map, which AudioCacheService passes on to its map */
public interface CacheLoadTask {
	String getCacheFolder();
	CacheItem getItem(String uri);
	boolean hasItem(String uri);
	boolean isSaved(String uri);
	void setSaved(String uri, boolean value);
	void setBytes(String uri, int bytes);
	CacheItem.CacheState getState(String uri);
	void setState(String uri, CacheItem.CacheState state);
	void setBytesAndState(String uri, int bytes, CacheItem.CacheState state);
	void setFileName(String uri, String fileName);
	String getFilePath(String uri);
	String getFileName(String uri);
	String createFileName(String uri);
	void setListener(AudioCacheListener listener);
}
