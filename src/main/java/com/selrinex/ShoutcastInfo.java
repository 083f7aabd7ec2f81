/*
 * Holds one immutable reading of a live stream server's status page, filled through the
 * constructor in the page's field order. A page that could not be read is represented by the
 * shared EMPTY instance, not by null, so callers can always read the getters.
 */
package com.selrinex;

/**
 * A live stream's status as its server's status page gives it: whether a source is on the air,
 * the listener counts, the bitrate and the title of the song playing.
 */
final class ShoutcastInfo {
	/**
	 * Stands for "no metadata"; callers compare with == against empty().
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	/**
	 * Every field is set once in the constructor and never changes.
	 */
	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	/**
	 * The arguments are in the order of the status page's fields.
	 */
	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
	        int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * The one instance that stands for a status page that could not be read.
	 */
	public static ShoutcastInfo empty() {
		// Identity, not content, marks the failure: a real page whose values are all zero is still
		// a different instance from this one.
		return EMPTY;
	}

	/**
	 * Never null; empty when nothing is playing.
	 */
	public String getSongTitle() {
		return this.songTitle;
	}

	/**
	 * 1 while a source is on the air, 0 otherwise.
	 */
	public int getStatus() {
		return this.status;
	}

	public int getCurrentListeners() {
		return this.currentListeners;
	}

	public int getUniqueListeners() {
		return this.uniqueListeners;
	}

	public int getPeakListeners() {
		return this.peakListeners;
	}

	public int getMaxListeners() {
		return this.maxListeners;
	}

	/**
	 * In kbit/s.
	 */
	public int getBitrate() {
		return this.bitrate;
	}
}
