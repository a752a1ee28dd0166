package com.miritix.shaniatwain;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The tracks of one audio screen, with the current track, the play order and the repeat and
 * shuffle modes. The tracks are kept as four lists side by side (file, title, description and
 * track type), as the screens' string arrays give them.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * Why the player moves on: a user's request, or the end of the track that was playing. Only
	 * the end of a track repeats it under {@link RepeatMode#ONE_TRACK}.
	 */
	public enum AdvanceReason {
		MANUAL,
		TRACK_ENDED
	}

	/**
	 * Where the playlist comes from: built by the app from its track arrays.
	 */
	public enum Source {
		AUTOMATIC
	}

	String id;
	String name;
	Source source = Source.AUTOMATIC;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	String ownerClassName;
	/** Asset tracks live under this folder of the assets when it is set. */
	String folder;
	AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	// Properties that the playlist managers carry from a playlist to its expansion.
	/** When the playlist was first built. */
	long timestamp;
	/** When its tracks last changed by expansion. */
	long lastModified;
	/** The last playlist link expanded into it, and that link's type. */
	String sourceUrl;
	String sourceType;
	String version;
	String description;
	String category;

	/**
	 * The four lists always hold one entry per track at the same row; every add appends to all
	 * four.
	 */
	List<String> files = new ArrayList<String>();
	List<String> titles = new ArrayList<String>();
	List<String> descriptions = new ArrayList<String>();
	List<String> trackTypes = new ArrayList<String>();

	/**
	 * -1 means no current track. setCurrentIndex takes any value, so readers check it with
	 * isValidIndex.
	 */
	private int currentIndex = -1;
	/** The rows in shuffled play order; used while the shuffle mode is on. */
	private int[] order;

	Playlist() {
	}

	public int size() {
		return files.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getItem(int index) {
		if (!isValidIndex(index)) {
			return null;
		}
		return new AudioItem(files.get(index), titles.get(index), descriptions.get(index),
				AudioItem.TrackType.valueOf(trackTypes.get(index)));
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUrl(int index) {
		return isValidIndex(index) ? files.get(index) : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < size(); i++) {
			if (getItem(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		return files.indexOf(url);
	}

	/**
	 * Whether the other playlist is this one, perhaps another copy of it: the ids are compared,
	 * not the tracks.
	 */
	public boolean matches(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Whether the other object is a copy of this playlist with the same tracks in the same rows.
	 */
	public boolean isIdentical(Object other) {
		if (!(other instanceof Playlist)) {
			return false;
		}
		Playlist p = (Playlist) other;
		// The current index and the play order are not compared.
		return matches(p) && files.equals(p.files) && titles.equals(p.titles)
				&& descriptions.equals(p.descriptions) && trackTypes.equals(p.trackTypes);
	}

	/**
	 * Called by the screens before they compare playlists with {@link #isIdentical(Object)};
	 * the comparison needs no preparation here.
	 */
	static void prepare() {
	}

	/**
	 * Moves to the next track in play order. At the end of a track the same track plays again
	 * under {@link RepeatMode#ONE_TRACK}; past the last track the order starts again only under
	 * {@link RepeatMode#ALL_TRACKS}.
	 *
	 * @return whether there is a track to play; when false the current index is left as it was.
	 */
	public boolean next(AdvanceReason reason) {
		int count = size();
		if (count == 0) {
			return false;
		}
		// Only the end of a track repeats it, and only when there is a current track. A MANUAL
		// next moves on even under ONE_TRACK.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		// -1 when there is no current track, so next goes to position 0, the first track in play
		// order.
		int position = positionOf(currentIndex);
		if (position + 1 < count) {
			currentIndex = rowAt(position + 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = rowAt(0);
			return true;
		}
		return false;
	}

	/**
	 * Moves to the previous track in play order; before the first one it wraps to the last only
	 * under {@link RepeatMode#ALL_TRACKS}.
	 *
	 * @return whether the current index moved.
	 */
	public boolean previous() {
		int count = size();
		if (count == 0) {
			return false;
		}
		// With no current track the position is -1, so previous moves only under ALL_TRACKS, and
		// then to the last track.
		int position = positionOf(currentIndex);
		if (position > 0) {
			currentIndex = rowAt(position - 1);
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = rowAt(count - 1);
			return true;
		}
		return false;
	}

	/**
	 * Draws a new play order. The current track comes first, so every other track plays after it.
	 */
	public void shuffle() {
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < size(); i++) {
			// The current row is held out and put back first. With no current track, every row is
			// shuffled.
			if (i != currentIndex) {
				rows.add(i);
			}
		}
		Collections.shuffle(rows);
		if (isValidIndex(currentIndex)) {
			rows.add(0, currentIndex);
		}
		order = new int[rows.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = rows.get(i);
		}
	}

	public boolean hasSameOrder(Playlist other) {
		// Two playlists never shuffled, both orders null, count as having the same order.
		return other != null && Arrays.equals(order, other.order);
	}

	private boolean isShuffled() {
		// An order drawn for a different number of tracks is ignored, and play falls back to row
		// order instead of indexing past its end.
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == size();
	}

	private int rowAt(int position) {
		return isShuffled() ? order[position] : position;
	}

	private int positionOf(int row) {
		if (!isValidIndex(row)) {
			return -1;
		}
		if (!isShuffled()) {
			return row;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == row) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Whether the track arrays hold a playlist link, which only expansion can turn into tracks.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// types needs at least as many entries as files: row i pairs types[i] with files[i].
		for (int i = 0; i < files.length; i++) {
			if (linkType(types[i], files[i]) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The playlist format of a link, by its track type or else by its file extension; null when
	 * the entry is a track.
	 */
	private static AudioItem.TrackType linkType(String type, String file) {
		// valueOf throws for a name that is no TrackType. A link track type wins over the file
		// extension.
		AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(type);
		if (trackType.isPlaylistLink()) {
			return trackType;
		}
		// The query and fragment are cut before the extension test: "List.M3U8?k=1#a" becomes
		// "list.m3u8".
		String path = file.toLowerCase(Locale.US).replaceFirst("[?#].*$", "");
		if (path.endsWith(".m3u") || path.endsWith(".m3u8")) {
			return AudioItem.TrackType.M3U;
		}
		if (path.endsWith(".pls")) {
			return AudioItem.TrackType.PLS;
		}
		return null;
	}

	private void add(String file, String title, String description, AudioItem.TrackType type) {
		files.add(file);
		titles.add(title);
		descriptions.add(description);
		trackTypes.add(type.name());
	}

	/**
	 * Builds a playlist from the screens' track arrays, as they are.
	 */
	public static class Builder {
		String name;
		Source source = Source.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		List<String> files = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		List<String> descriptions = new ArrayList<String>();
		List<String> trackTypes = new ArrayList<String>();

		public Builder(Context context) {
		}

		Builder() {
		}

		public Builder addTracks(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			// The four arrays are appended as they are. Nothing checks that they have the same
			// length and row order.
			files.addAll(Arrays.asList(resources.getStringArray(filesResId)));
			titles.addAll(Arrays.asList(resources.getStringArray(titlesResId)));
			descriptions.addAll(Arrays.asList(resources.getStringArray(descriptionsResId)));
			trackTypes.addAll(Arrays.asList(resources.getStringArray(trackTypesResId)));
			return this;
		}

		/**
		 * The playlist's id is its name, so every build of the same screen's playlist matches
		 * the others.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = name;
			playlist.name = name;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			// Set at each build; PlaylistExpander.build puts back its own timestamp when that is
			// not 0.
			playlist.timestamp = System.currentTimeMillis();
			playlist.files.addAll(files);
			playlist.titles.addAll(titles);
			playlist.descriptions.addAll(descriptions);
			playlist.trackTypes.addAll(trackTypes);
			// Shuffled only after the tracks are in, since shuffle draws from size(). currentIndex
			// is still -1 here, so every row is shuffled.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Builds the expansion of a playlist: its tracks followed by the given entries, where each
	 * playlist link (M3U or PLS) is fetched and replaced by the entries it lists. A link that
	 * cannot be fetched fails the whole expansion, and {@link #build()} then returns null.
	 */
	public static class PlaylistExpander extends Builder {
		private static final int TIMEOUT_MILLIS = 15000;

		String id;
		long timestamp;
		long lastModified;
		String sourceUrl;
		String sourceType;
		String version;
		String description;
		String category;

		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean finished;
		private IOException failure;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			started = true;
			Playlist result = new Playlist();
			result.files.addAll(this.files);
			result.titles.addAll(this.titles);
			result.descriptions.addAll(this.descriptions);
			result.trackTypes.addAll(this.trackTypes);
			try {
				// A cancel stops the loop at the next entry; a fetch already under way runs until
				// it ends or times out.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType link = linkType(trackTypes[i], files[i]);
					if (link == null) {
						result.files.add(files[i]);
						result.titles.add(titles[i]);
						result.descriptions.add(descriptions[i]);
						result.trackTypes.add(trackTypes[i]);
					} else {
						// The link row is replaced by its entries. Its description goes to each of
						// them and its title is dropped.
						addEntries(result, new URL(files[i]), link, descriptions[i]);
						// With several links, these fields record the last one fetched.
						sourceUrl = files[i];
						sourceType = link.name();
						lastModified = System.currentTimeMillis();
					}
				}
			} catch (IOException e) {
				// The first IOException, from a fetch or a malformed link, ends the loop; build()
				// then returns null.
				failure = e;
			}
			// Assigned even after a failure or cancel; build() decides whether the rows are used.
			this.files = result.files;
			this.titles = result.titles;
			this.descriptions = result.descriptions;
			this.trackTypes = result.trackTypes;
			// Set last, so isRunning stays true until the lists are in place.
			finished = true;
			return this;
		}

		/**
		 * @return the expanded playlist, or null when the expansion failed or was cancelled.
		 */
		@Override
		public Playlist build() {
			if (failure != null || cancelled) {
				return null;
			}
			// Shuffles the expanded tracks when shuffleMode is SHUFFLE, and stamps the current
			// time.
			Playlist playlist = super.build();
			playlist.id = id;
			// 0 means unset, and the time stamped by super.build stands.
			if (timestamp != 0) {
				playlist.timestamp = timestamp;
			}
			playlist.lastModified = lastModified;
			playlist.sourceUrl = sourceUrl;
			playlist.sourceType = sourceType;
			playlist.version = version;
			playlist.description = description;
			playlist.category = category;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		private static void addEntries(Playlist playlist, URL link, AudioItem.TrackType format,
				String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) link.openConnection();
			// 15 s each for connect and read. A timeout throws an IOException and fails the whole
			// expansion.
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + link);
				}
				List<String> lines = readLines(connection.getInputStream());
				if (format == AudioItem.TrackType.M3U) {
					addM3uEntries(playlist, link, lines, description);
				} else {
					addPlsEntries(playlist, link, lines, description);
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * "#EXTINF:length,title" names the entry on the next line; a length of -1 marks a live
		 * stream.
		 */
		private static void addM3uEntries(Playlist playlist, URL link, List<String> lines,
				String description) throws IOException {
			String title = null;
			long length = 0;
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// "#EXTINF:" is 8 characters, so "#EXTINF:-1,Radio" gives seconds "-1" and
					// title "Radio".
					String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
					length = parseLength(seconds);
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					addEntry(playlist, link, line, title, length, description);
					// Cleared so a later location with no #EXTINF of its own gets no title and
					// length 0.
					title = null;
					length = 0;
				}
			}
		}

		/**
		 * "FileN=", "TitleN=" and "LengthN=" lines, in the order of N; a length of -1 marks a live
		 * stream.
		 */
		private static void addPlsEntries(Playlist playlist, URL link, List<String> lines,
				String description) throws IOException {
			// Keyed by the number as an Integer, so File2 comes before File10.
			TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
			for (String line : lines) {
				int equals = line.indexOf('=');
				// Keys are compared in lower case. A line without '=', such as "[playlist]", gives
				// "" and is skipped, as are keys such as "NumberOfEntries".
				String key = equals < 0 ? "" : line.substring(0, equals).toLowerCase(Locale.US);
				int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1
						: key.startsWith("length") ? 2 : -1;
				if (field < 0) {
					continue;
				}
				// Cuts off the prefix "file", "title" or "length": "title12" gives "12".
				String number = key.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
				// Skips keys with no number after the prefix, such as "file" or "filename".
				if (!number.matches("[0-9]+")) {
					continue;
				}
				String[] entry = entries.get(Integer.valueOf(number));
				if (entry == null) {
					entry = new String[3];
					entries.put(Integer.valueOf(number), entry);
				}
				entry[field] = line.substring(equals + 1).trim();
			}
			for (String[] entry : entries.values()) {
				// Entries that have a title or length but no file are dropped.
				if (entry[0] != null && entry[0].length() > 0) {
					addEntry(playlist, link, entry[0], entry[1],
							entry[2] == null ? 0 : parseLength(entry[2]), description);
				}
			}
		}

		private static void addEntry(Playlist playlist, URL link, String location, String title,
				long length, String description) throws IOException {
			// A relative location resolves against the playlist's URL: "a.mp3" in ".../list.m3u"
			// becomes ".../a.mp3". A malformed one throws MalformedURLException, an IOException.
			String url = new URL(link, location).toString();
			if (title == null || title.length() == 0) {
				// Without a title, the last path segment is used, query included.
				title = url.substring(url.lastIndexOf('/') + 1);
			}
			playlist.add(url, title, description,
					length < 0 ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE);
		}

		private static long parseLength(String seconds) {
			try {
				return Long.parseLong(seconds.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}

	static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed, so indented directives still match the prefixes tested.
				lines.add(line.trim());
			}
		} finally {
			reader.close();
		}
		return lines;
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files.
	 */
	public static class PlaylistFileStore {
		public enum LoadState {
			IDLE,
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Written by other threads to cancel the read or write under way. */
		volatile LoadState state = LoadState.IDLE;
		/** The opened file's modification time, in ms. */
		long lastModified;

		private final Playlist playlist;
		private File file;

		public PlaylistFileStore() {
			this(null);
		}

		public PlaylistFileStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Opens the file for {@link #readPlaylist(Context)} and records its age; nothing is
		 * parsed yet.
		 *
		 * @throws FileNotFoundException when there is no such file.
		 */
		public void open(Context context, String filename) throws IOException {
			File f = context.getFileStreamPath(filename);
			if (!f.isFile()) {
				throw new FileNotFoundException(f.getPath());
			}
			file = f;
			lastModified = f.lastModified();
			setState(LoadState.LOADING);
		}

		/**
		 * @return the playlist in the opened file, or null when the store was cancelled.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			if (isCancelled()) {
				return null;
			}
			try {
				Playlist loaded = fromJson(new JSONObject(readText(file)));
				if (isCancelled()) {
					return null;
				}
				setState(LoadState.DONE);
				return loaded;
			} catch (JSONException e) {
				setState(LoadState.FAILED);
				throw new IOException("Not a playlist: " + file, e);
			} catch (IOException e) {
				setState(LoadState.FAILED);
				throw e;
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(LoadState.SAVING);
			OutputStream out = null;
			try {
				// The JSON is built before the file is opened, so a JSONException leaves the old
				// file as it was; opening truncates it.
				byte[] json = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
				out = new FileOutputStream(context.getFileStreamPath(filename));
				out.write(json);
				setState(LoadState.DONE);
			} catch (JSONException e) {
				setState(LoadState.FAILED);
				throw new IOException("Cannot write the playlist", e);
			} catch (IOException e) {
				setState(LoadState.FAILED);
				throw e;
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		/** A cancellation stands: no later step of the store overwrites it. */
		private void setState(LoadState newState) {
			if (state != LoadState.CANCELLED) {
				state = newState;
			}
		}

		private static String readText(File file) throws IOException {
			StringBuilder text = new StringBuilder();
			// readLines closes the stream. Trimming lines changes no JSON value, since a JSON
			// string holds no raw line break.
			for (String line : readLines(new FileInputStream(file))) {
				text.append(line).append('\n');
			}
			return text.toString();
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// put with a null value leaves the key out, and fromJson's optString(..., null) reads
			// it back as null.
			json.put("id", p.id);
			json.put("name", p.name);
			json.put("source", p.source.name());
			json.put("shuffleMode", p.shuffleMode.name());
			json.put("repeatMode", p.repeatMode.name());
			json.put("ownerClassName", p.ownerClassName);
			json.put("folder", p.folder);
			json.put("currentIndex", p.currentIndex);
			json.put("timestamp", p.timestamp);
			json.put("lastModified", p.lastModified);
			json.put("sourceUrl", p.sourceUrl);
			json.put("sourceType", p.sourceType);
			json.put("version", p.version);
			json.put("description", p.description);
			json.put("category", p.category);
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < p.size(); i++) {
				JSONObject track = new JSONObject();
				track.put("file", p.files.get(i));
				track.put("title", p.titles.get(i));
				track.put("description", p.descriptions.get(i));
				track.put("type", p.trackTypes.get(i));
				tracks.put(track);
			}
			json.put("tracks", tracks);
			if (p.order != null) {
				JSONArray order = new JSONArray();
				for (int row : p.order) {
					order.put(row);
				}
				json.put("order", order);
			}
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = json.optString("id", null);
			p.name = json.optString("name", null);
			// source, the two modes, currentIndex, timestamp, lastModified and tracks are
			// required; a missing one fails the read with JSONException.
			p.source = Source.valueOf(json.getString("source"));
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			p.ownerClassName = json.optString("ownerClassName", null);
			p.folder = json.optString("folder", null);
			p.currentIndex = json.getInt("currentIndex");
			p.timestamp = json.getLong("timestamp");
			p.lastModified = json.getLong("lastModified");
			p.sourceUrl = json.optString("sourceUrl", null);
			p.sourceType = json.optString("sourceType", null);
			p.version = json.optString("version", null);
			p.description = json.optString("description", null);
			p.category = json.optString("category", null);
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				p.files.add(track.getString("file"));
				p.titles.add(track.getString("title"));
				p.descriptions.add(track.getString("description"));
				p.trackTypes.add(track.getString("type"));
			}
			JSONArray order = json.optJSONArray("order");
			if (order != null) {
				// Restored as stored. If its length differs from the number of tracks, isShuffled
				// ignores it.
				p.order = new int[order.length()];
				for (int i = 0; i < p.order.length; i++) {
					p.order[i] = order.getInt(i);
				}
			}
			return p;
		}
	}
}
