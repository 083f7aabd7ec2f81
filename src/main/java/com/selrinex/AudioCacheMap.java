/*
 * Thread-safe map from audio uri to CacheItem, holding the download and playback state of cached
 * files. Any setter creates an item through entry, while getters never add one and return neutral
 * values for unknown uris. State changes go through changeState, which updates under the lock and
 * then tells the listener. The map travels to the loader and saver services as a Parcelable and is
 * stored on disk by write and read, both using the same field order.
 */
package com.selrinex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * AudioCacheMap keeps the cache items by uri. The stations' tasks use it from background threads
 * while the service changes it on the main thread, so every call is synchronized. The listener is
 * called outside the lock and is neither parcelled nor saved.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {

	/** A shared empty map; the service never writes to it */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * The folder of the cached files, in the app's own storage. Maps are made where no Context is
	 * at hand, so the service sets it once it is created.
	 */
	private static String cacheFolder = "";

	/**
	 * Guarded by this: every access is from a synchronized method or block, or from a map not yet
	 * shared.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Static, so it applies to every map, those already made and those read later.
	 */
	static void setCacheFolder(String folder) {
		cacheFolder = folder;
	}

	/** Returns the item of the uri, adding a new one if there is none */
	private CacheItem entry(String uri) {
		// Callers must hold the lock, or own a map no other thread can see yet, as read and
		// CREATOR do.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public String getCacheFolder() {
		return cacheFolder;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// An unknown uri gets a fresh empty item that is not stored, so a lookup never grows the
		// map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isSaved(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.saved;
	}

	@Override
	public synchronized void setSaved(String uri, boolean value) {
		// Setting a flag on an unknown uri adds its item.
		entry(uri).saved = value;
	}

	@Override
	public synchronized void setBytes(String uri, int bytes) {
		entry(uri).bytes = bytes;
	}

	@Override
	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public void setState(String uri, CacheItem.CacheState state) {
		// Routed through changeState so there is a single place that notifies the listener; bytes
		// are left as they were.
		changeState(uri, false, 0, state);
	}

	@Override
	public void setBytesAndState(String uri, int bytes, CacheItem.CacheState state) {
		changeState(uri, true, bytes, state);
	}

	private void changeState(String uri, boolean setBytes, int bytes, CacheItem.CacheState state) {
		// The listener is captured inside the lock and called after it, so the callback runs
		// without holding the map's lock and may call back into the map.
		AudioCacheListener changed = null;
		synchronized (this) {
			CacheItem item = entry(uri);
			if (setBytes) {
				item.bytes = bytes;
			}
			if (item.state != state) {
				item.state = state;
				changed = listener;
			}
		}
		// Only a real change is reported, so the tasks' repeated stamps send nothing.
		if (changed != null) {
			changed.onStateChanged(uri, state);
		}
	}

	@Override
	public synchronized void setFileName(String uri, String fileName) {
		// Null is stored as an empty string, which getFilePath and getFileName treat as no file.
		entry(uri).fileName = fileName != null ? fileName : "";
	}

	/** An empty string when the item has no file name */
	@Override
	public synchronized String getFilePath(String uri) {
		String fileName = getFileName(uri);
		// Example: folder /data/x/cache with name 1a2b_song.mp3 gives /data/x/cache/1a2b_song.mp3.
		return fileName.length() > 0 ? new File(cacheFolder, fileName).getAbsolutePath() : "";
	}

	@Override
	public synchronized String getFileName(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.fileName : "";
	}

	/**
	 * Makes a file name that is safe on any file system from the last part of the uri, led by the
	 * uri's hash so that equal names from different places do not meet.
	 */
	@Override
	public String createFileName(String uri) {
		String name = uri;
		int end = name.indexOf('?');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		end = name.indexOf('#');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 64) {
			name = name.substring(name.length() - 64);
		}
		return Integer.toHexString(uri.hashCode()) + "_" + name;
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	/** Writes every item for AudioCacheSaver */
	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: item count, then for each item its uri, file name, saved flag, byte count and
		// state name; read must follow the same order. writeUTF throws for a string over 65535
		// encoded bytes.
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeUTF(item.uri);
			out.writeUTF(item.fileName);
			out.writeBoolean(item.saved);
			out.writeInt(item.bytes);
			out.writeUTF(item.state.name());
		}
	}

	/** Reads the items written by write, for AudioCacheLoader */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			// entry keeps one item per uri, so a uri repeated in the file ends up with its later
			// record.
			CacheItem item = map.entry(in.readUTF());
			item.fileName = in.readUTF();
			item.saved = in.readBoolean();
			item.bytes = in.readInt();
			try {
				// States are stored by name, so renaming or removing an enum constant makes older
				// files fail to load with an IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Unknown cache state", e);
			}
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Same field order as write and as createFromParcel; the listener is not written, so a map
		// rebuilt from a Parcel has none.
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.uri);
			dest.writeString(item.fileName);
			dest.writeInt(item.saved ? 1 : 0);
			dest.writeInt(item.bytes);
			dest.writeString(item.state.name());
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = map.entry(source.readString());
				item.fileName = source.readString();
				item.saved = source.readInt() != 0;
				item.bytes = source.readInt();
				item.state = CacheItem.CacheState.valueOf(source.readString());
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
