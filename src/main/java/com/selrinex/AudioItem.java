/*
 * Track record whose equality covers type, uri, title and description, so two entries with one uri
 * but different titles are different tracks. The type decides what the player and the cache may do
 * with it: only FILE is cacheable, only ASSET is opened from the assets, and STREAM and FILE have
 * shareable uris. Items pass between components as Parcels, carrying the feed-only artist, album
 * and year as well.
 */
package com.selrinex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file or URL, title, description and track type.
 * Items come from Playlist.PlaylistBuilder, from a saved playlist, or from a Parcel.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kinds of entry in a station's track_types array, written there in lower case:
	 * "stream" a live stream, "asset" a file in the app's assets, "file" a remote audio file,
	 * "feed" a podcast feed that expansion replaces by the files it lists.
	 */
	public enum TrackType {
		STREAM, ASSET, FILE, FEED;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType type;
	// Only tracks read from a feed have these.
	String artist;
	String album;
	String year;

	AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * An item that is equal to no track of a playlist.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe: two nulls are the same, a null and an item are not.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.equals(b);
	}

	public boolean isSameAs(AudioItem other) {
		return equals(other);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	public TrackType getType() {
		return type;
	}

	/**
	 * Remote files can be downloaded into the cache; streams and assets cannot.
	 */
	public boolean isCacheable() {
		return type == TrackType.FILE;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Streams and remote files have a public URL worth sharing; an asset's name is not.
	 */
	public boolean hasShareableUri() {
		return type == TrackType.STREAM || type == TrackType.FILE;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return type == other.type && same(uri, other.uri) && same(title, other.title)
				&& same(description, other.description);
	}

	@Override
	public int hashCode() {
		// Only the uri is hashed; equal items always share a uri, so hashCode agrees with equals,
		// and items that differ only in title fall into the same bucket.
		return uri == null ? 0 : uri.hashCode();
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel. The type goes by name, and artist, album and year
		// may be null, which writeString allows.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three strings are read in the order
			// they were written.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
