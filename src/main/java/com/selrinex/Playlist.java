/*
 * Holds a station's tracks plus a current index, shuffle and repeat modes, and walks them in a
 * play order rebuilt on every move from a static seed. PlaylistBuilder makes instances from
 * resource arrays or lists and expands feed entries by reading RSS over HTTP. PlaylistLoader saves
 * and restores them as JSON in private files. Both tasks keep a TaskState in which CANCELLED is
 * final: their synchronized moveTo refuses any later step, so a cancel from another thread leaves
 * the result null or unset.
 */
package com.selrinex;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A station's list of tracks with its current track, shuffle and repeat modes. The activity
 * and the AudioService share one instance, so the current index and modes are shared too.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	public enum AdvanceMode { MANUAL, AUTOMATIC }

	// Every playlist shuffles from this seed, so two playlists of one size shuffle alike.
	private static long seed = new Random().nextLong();

	private final String id;
	private final String name;
	private final String description;
	private final String folder;
	private final String owner;
	private final LoadMode loadMode;
	/**
	 * Never changed after construction; getTracks hands out copies.
	 */
	private final List<AudioItem> tracks;
	private ShuffleMode shuffleMode;
	private RepeatMode repeatMode;
	/**
	 * -1 means no current track, also after an AUTOMATIC advance past the last track with repeat
	 * OFF.
	 */
	private int currentIndex = -1;
	/**
	 * Volatile so a state written on one thread is seen by another reader, such as
	 * PlaylistAdapter.getView, without locking.
	 */
	private volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private Playlist(String id, String name, String description, String folder, String owner,
			LoadMode loadMode, ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> tracks) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.folder = folder;
		this.owner = owner;
		this.loadMode = loadMode;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.tracks = tracks;
	}

	/**
	 * True when the track types array has a "feed" entry, which only the playlist manager's
	 * EXPAND turns into tracks. A missing array gives false.
	 */
	public static boolean isExpandable(Context ctx, int trackTypesResId, int trackFilesResId) {
		try {
			Resources res = ctx.getResources();
			String[] types = res.getStringArray(trackTypesResId);
			String[] files = res.getStringArray(trackFilesResId);
			// The loop stops at the shorter array: with 3 types and 2 files only the first two
			// types are checked. An unknown type word throws IllegalArgumentException from
			// parseType, which is not caught here.
			for (int i = 0; i < types.length && i < files.length; i++) {
				if (parseType(types[i]) == AudioItem.TrackType.FEED) {
					return true;
				}
			}
		} catch (Resources.NotFoundException e) {
			// no arrays, nothing to expand
		}
		return false;
	}

	/**
	 * Takes a new shuffle seed; playlists shuffled from now on share it.
	 */
	public static void resetSeed() {
		// order() reads the seed on every move, so shuffled playlists change their order at their
		// next move.
		seed = new Random().nextLong();
	}

	static AudioItem.TrackType parseType(String word) {
		// " feed " becomes FEED; Locale.US keeps the uppercasing the same on devices whose
		// language treats "i" differently.
		return AudioItem.TrackType.valueOf(word.trim().toUpperCase(Locale.US));
	}

	public int size() {
		return tracks.size();
	}

	/**
	 * Returns null for an index out of range.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? tracks.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < tracks.size();
	}

	/**
	 * -1 when there is no current track.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// The index is stored unchecked; an out-of-range value makes getCurrentItem return null.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int indexOf(AudioItem item) {
		return item != null ? tracks.indexOf(item) : -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < tracks.size(); i++) {
			// The first match wins, so duplicate URIs give the lower index.
			if (tracks.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Play order: the track indexes, shuffled from the shared seed in SHUFFLE mode.
	 */
	private List<Integer> order() {
		// Built anew each call; with the same seed and track count SHUFFLE gives the same
		// permutation, which is what keeps previous and advance consistent between calls.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < tracks.size(); i++) {
			order.add(i);
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			Collections.shuffle(order, new Random(seed));
		}
		return order;
	}

	/**
	 * Moves to the track before the current one in play order, from the first to the last.
	 */
	public void previous() {
		List<Integer> order = order();
		if (order.isEmpty()) {
			return;
		}
		// A current index not in the order, such as -1, gives position -2 and wraps to the last;
		// with order [2, 0, 1] and current 2, position -1 also wraps to 1.
		int position = order.indexOf(currentIndex) - 1;
		currentIndex = order.get(position < 0 ? order.size() - 1 : position);
	}

	/**
	 * Moves to the next track in play order. MANUAL always moves on and wraps at the end.
	 * AUTOMATIC (a track has ended) keeps the track for ONE_TRACK, wraps for ALL_TRACKS and
	 * leaves no current track (-1) after the last one for OFF.
	 */
	public void advance(AdvanceMode mode) {
		List<Integer> order = order();
		if (order.isEmpty()) {
			return;
		}
		// ONE_TRACK holds the track only when there is a valid current one; from -1 it moves to
		// the first in order.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return;
		}
		// With 3 sequential tracks and current 2, position is 3: MANUAL or ALL_TRACKS go to 0,
		// while AUTOMATIC with OFF gives -1. From -1, position 0 picks the first.
		int position = order.indexOf(currentIndex) + 1;
		if (position < order.size()) {
			currentIndex = order.get(position);
		} else if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = order.get(0);
		} else {
			currentIndex = -1;
		}
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	/**
	 * The state the AudioService last gave this playlist; Stopped when it does not play it.
	 */
	public AudioService.PlaybackState getPlayerState() {
		return playbackState;
	}

	public void setPlaybackState(AudioService.PlaybackState state) {
		playbackState = state;
	}

	/**
	 * The assets folder of the asset tracks, which is also the playlist's id.
	 */
	public String getFolder() {
		return folder;
	}

	/**
	 * True only for this very object.
	 */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/**
	 * True for a playlist with the same id, a copy or a new expansion of this one.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/**
	 * True for the same playlist holding the same tracks in the same order.
	 */
	public boolean matches(Playlist other) {
		// Tracks are compared element by element with AudioItem's equals, so a reordered expansion
		// doesn't match.
		return isSamePlaylist(other) && tracks.equals(other.tracks);
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<AudioItem> getTracks() {
		// A copy, so a caller changing the list changes neither this playlist nor its order.
		return new ArrayList<AudioItem>(tracks);
	}

	/**
	 * Builds a playlist: in an activity from the four string arrays of a station, in a playlist
	 * manager as a task that build() runs and another thread may cancel. build() replaces each
	 * "feed" entry by the tracks that the feed, read over HTTP, lists.
	 */
	public static class PlaylistBuilder {

		/**
		 * Volatile so isCancelled sees a cancel from another thread without taking the lock.
		 */
		private volatile PlaylistLoader.TaskState state = PlaylistLoader.TaskState.PENDING;
		private String id;
		private String name;
		private String description;
		/**
		 * With the Context constructor the id stays null unless setFolder is called.
		 */
		private String folder = "";
		private String owner;
		private LoadMode loadMode = LoadMode.AUTOMATIC;
		private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private RepeatMode repeatMode = RepeatMode.OFF;
		private List<AudioItem> tracks = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
		}

		/**
		 * The id is also the assets folder.
		 */
		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
			this.folder = id;
		}

		/**
		 * Sets the assets folder, which is also the playlist's id.
		 */
		public PlaylistBuilder setFolder(String folder) {
			this.id = folder;
			this.folder = folder;
			return this;
		}

		public PlaylistBuilder setResources(Context ctx, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources res = ctx.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per file, with the title, description and type of the same index.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			for (int i = 0; i < files.length; i++) {
				// Indexed by the files array, so a shorter titles, descriptions or types array
				// throws ArrayIndexOutOfBoundsException, and an unknown type word throws
				// IllegalArgumentException.
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(trackTypes[i])));
			}
			return this;
		}

		public PlaylistBuilder setTracks(List<AudioItem> tracks) {
			// Copied, so later changes to the caller's list don't reach the builder.
			this.tracks = new ArrayList<AudioItem>(tracks);
			return this;
		}

		public PlaylistBuilder setDescription(String description) {
			this.description = description;
			return this;
		}

		public PlaylistBuilder setLoadMode(LoadMode mode) {
			loadMode = mode;
			return this;
		}

		public PlaylistBuilder setShuffleMode(ShuffleMode mode) {
			shuffleMode = mode;
			return this;
		}

		public PlaylistBuilder setRepeatMode(RepeatMode mode) {
			repeatMode = mode;
			return this;
		}

		/**
		 * The class name of the activity the playlist belongs to.
		 */
		public PlaylistBuilder setOwner(String className) {
			owner = className;
			return this;
		}

		/**
		 * Returns null when cancelled or when a feed can't be read.
		 */
		public Playlist build() {
			// A cancel before build starts returns null without reading any feed.
			if (!moveTo(PlaylistLoader.TaskState.RUNNING)) {
				return null;
			}
			List<AudioItem> built = new ArrayList<AudioItem>();
			try {
				for (AudioItem track : tracks) {
					if (track.getType() == AudioItem.TrackType.FEED) {
						// Feed entries are expanded in place: [A, feed with two items, B] builds
						// [A, item1, item2, B].
						built.addAll(readFeed(track.getUri()));
					} else {
						built.add(track);
					}
					// Checked after every track, so a cancel during readFeed, which stops with a
					// partial list, still ends in null and the partial tracks are dropped.
					if (isCancelled()) {
						return null;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// If the task was already cancelled, moveTo refuses and the state stays CANCELLED.
				moveTo(PlaylistLoader.TaskState.FAILED);
				return null;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				moveTo(PlaylistLoader.TaskState.FAILED);
				return null;
			}
			// A cancel arriving after the last track still wins and discards the built list.
			if (!moveTo(PlaylistLoader.TaskState.FINISHED)) {
				return null;
			}
			return new Playlist(id, name, description, folder, owner, loadMode, shuffleMode,
					repeatMode, built);
		}

		/**
		 * Reads a podcast RSS feed: each item with an enclosure becomes a remote file track.
		 * Relative enclosure URLs are taken relative to the feed's URL.
		 */
		private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
			List<AudioItem> items = new ArrayList<AudioItem>();
			URL url = new URL(feedUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				// Any code but 200 fails the whole build, not just this feed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(feedUrl + ": HTTP " + connection.getResponseCode());
				}
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(connection.getInputStream(), null);
				String channelTitle = null;
				String title = null, text = null, enclosure = null, author = null, year = null;
				boolean inItem = false;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					// Stops reading at once; build sees the cancel and throws away what was read.
					if (isCancelled()) {
						break;
					}
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							inItem = true;
							// All item fields are reset at each item so values from one item never
							// carry into the next.
							title = text = enclosure = author = year = null;
						} else if ("title".equals(tag)) {
							if (inItem) {
								title = parser.nextText();
							} else if (channelTitle == null) {
								channelTitle = parser.nextText();
							}
						} else if (!inItem) {
							// only the channel's title is used
						} else if ("enclosure".equals(tag)) {
							enclosure = parser.getAttributeValue(null, "url");
						} else if ("description".equals(tag)) {
							text = parser.nextText();
						} else if ("author".equals(tag) || "itunes:author".equals(tag)) {
							author = parser.nextText();
						} else if ("pubDate".equals(tag)) {
							// year is the first standalone run of exactly four digits in the date
							// text, or null when there is none; two-digit time parts never match.
							Matcher m = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
							year = m.find() ? m.group() : null;
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						inItem = false;
						// Items without an enclosure URL are dropped.
						if (enclosure != null) {
							// The enclosure is resolved against the feed URL, so "ep1.mp3" in a
							// feed under /p/ becomes /p/ep1.mp3 on the feed's host; a URL that
							// can't be resolved throws MalformedURLException, an IOException that
							// fails the build.
							AudioItem item = new AudioItem(new URL(url, enclosure).toString(),
									title != null ? title : "", text != null ? text : "",
									AudioItem.TrackType.FILE);
							item.artist = author;
							item.album = channelTitle;
							item.year = year;
							items.add(item);
						}
					}
				}
			} finally {
				// Runs on success, failure and cancel alike.
				connection.disconnect();
			}
			return items;
		}

		private synchronized boolean moveTo(PlaylistLoader.TaskState next) {
			// CANCELLED is final: once set, no later step is accepted and the caller returns null.
			if (state == PlaylistLoader.TaskState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		public synchronized void cancel() {
			// Takes the same lock as moveTo, so a step can't overwrite the cancel. It also
			// replaces FINISHED or FAILED, but a playlist already returned is unaffected.
			state = PlaylistLoader.TaskState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.TaskState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.TaskState.RUNNING;
		}
	}

	/**
	 * Loads a playlist from, or saves one to, a JSON file in the app's private files. Another
	 * thread may cancel it by setting state to CANCELLED.
	 */
	public static class PlaylistLoader {

		public enum TaskState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

		/**
		 * Other threads cancel the task by writing CANCELLED here; volatile makes the write
		 * visible to the working thread.
		 */
		public volatile TaskState state = TaskState.PENDING;
		/**
		 * When the loaded file was last written, in milliseconds since the epoch.
		 */
		public long timestamp;

		/**
		 * Null until a load finishes, unless given to the constructor.
		 */
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when the file does not exist, IOException when it can't
		 * be read or is not a saved playlist.
		 */
		public void load(Context ctx, String fileName) throws IOException {
			// A cancel before loading returns without reading, leaving playlist as it was.
			if (!moveTo(TaskState.RUNNING)) {
				return;
			}
			InputStream in = ctx.openFileInput(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// Read before parsing, so the timestamp is updated even when the content then turns
			// out not to be a playlist.
			timestamp = new File(ctx.getFilesDir(), fileName).lastModified();
			try {
				Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
				// A cancel during parsing drops the loaded playlist.
				if (moveTo(TaskState.FINISHED)) {
					playlist = loaded;
				}
			} catch (JSONException e) {
				moveTo(TaskState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage());
			} catch (IllegalArgumentException e) {
				moveTo(TaskState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage());
			}
		}

		public Playlist getPlaylist(Context ctx) {
			// The context is not used.
			return playlist;
		}

		public void save(Context ctx, String fileName) throws IOException {
			if (!moveTo(TaskState.RUNNING)) {
				return;
			}
			byte[] json;
			try {
				// The JSON is built completely before the file is opened, so a JSONException
				// leaves the old file untouched.
				json = toJson(playlist).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				moveTo(TaskState.FAILED);
				throw new IOException(fileName + ": " + e.getMessage());
			}
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(json);
			} finally {
				out.close();
			}
			moveTo(TaskState.FINISHED);
		}

		private synchronized boolean moveTo(TaskState next) {
			if (state == TaskState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		public boolean isCancelled() {
			return state == TaskState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == TaskState.FAILED;
		}

		public boolean isPending() {
			return state == TaskState.PENDING;
		}

		public boolean isRunning() {
			return state == TaskState.RUNNING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.tracks) {
				// org.json leaves out a key put with a null value; optString(key, null) in
				// fromJson reads it back as null.
				tracks.put(new JSONObject()
						.put("uri", item.getUri())
						.put("title", item.getTitle())
						.put("description", item.getDescription())
						.put("type", item.getType().name())
						.put("artist", item.getArtist())
						.put("album", item.getAlbum())
						.put("year", item.getYear()));
			}
			return new JSONObject()
					.put("id", p.id)
					.put("name", p.name)
					.put("description", p.description)
					.put("folder", p.folder)
					.put("owner", p.owner)
					.put("loadMode", p.loadMode.name())
					.put("shuffleMode", p.shuffleMode.name())
					.put("repeatMode", p.repeatMode.name())
					.put("currentIndex", p.currentIndex)
					.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("tracks");
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject t = array.getJSONObject(i);
				// uri, title, description and type are required; a missing one throws
				// JSONException.
				AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
						t.getString("description"), AudioItem.TrackType.valueOf(t.getString("type")));
				item.artist = t.optString("artist", null);
				item.album = t.optString("album", null);
				item.year = t.optString("year", null);
				tracks.add(item);
			}
			// id, folder, the three modes and currentIndex are required; name, description and
			// owner may be missing.
			Playlist p = new Playlist(json.getString("id"), json.optString("name", null),
					json.optString("description", null), json.getString("folder"),
					json.optString("owner", null), LoadMode.valueOf(json.getString("loadMode")),
					ShuffleMode.valueOf(json.getString("shuffleMode")),
					RepeatMode.valueOf(json.getString("repeatMode")), tracks);
			// Restored unchecked; a saved index beyond the tracks makes getCurrentItem return
			// null.
			p.currentIndex = json.getInt("currentIndex");
			return p;
		}
	}
}
