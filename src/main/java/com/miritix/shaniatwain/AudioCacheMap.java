package com.miritix.shaniatwain;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The download cache's entries by key (a track's address), least recently used first. It holds
 * at most its capacity of entries: one more drops the least recently used entry and deletes that
 * entry's downloaded copy, which is reported to the deleteCallback. Every status change is
 * reported to the statusListener. Any thread may call it. A cache file holds the entries as a
 * JSON array, least recently used first.
 */
class AudioCacheMap {
	public interface DeleteCallback {
		void onDeleted(String key, String path, boolean deleted);
	}

	/** Stands for "no cache"; it is never written to. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Null until init runs; paths are then resolved without a directory.
	 */
	private static volatile String directory;

	volatile DeleteCallback deleteCallback;
	volatile StatusListener statusListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items =
			new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * Sets the directory downloads are kept in, for every map: the folder "audio" in the app's
	 * cache directory.
	 */
	static void init(Context context) {
		directory = new File(context.getCacheDir(), "audio").getPath();
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * Takes in copies of the other map's entries; they replace this map's entries of the same
	 * keys.
	 */
	synchronized void merge(AudioCacheMap other) {
		// Holds both maps' locks, so the other map cannot change while it is copied.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				// Copied so the two maps never share an entry; each put may drop entries over the
				// capacity.
				put(entry.getKey(), new CacheItem(entry.getValue()));
			}
		}
	}

	/**
	 * containsKey is not an access, so the order is unchanged.
	 */
	synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	/**
	 * Sets the status of key's entry, creating the entry if there is none, and reports it to the
	 * statusListener when it changed.
	 */
	synchronized void setStatus(String key, CacheItem.CacheStatus status) {
		// entry() counts as a use and may create the entry, which can drop the least recently used
		// one.
		CacheItem item = entry(key);
		if (item.status != status) {
			item.status = status;
			StatusListener listener = statusListener;
			if (listener != null) {
				// The listener is called while this map's lock is held.
				listener.onStatusChanged(key, status);
			}
		}
	}

	synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = items.get(key);
		// Even a read moves the entry to the most recently used end.
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}

	synchronized void setCached(String key, boolean cached) {
		entry(key).cached = cached;
	}

	synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/**
	 * @return the full path of key's downloaded copy, or "" when it has none.
	 */
	synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		// An empty file name means the entry has no downloaded copy.
		return (item != null && item.fileName.length() > 0)
				? new File(directory, item.fileName).getPath() : "";
	}

	/**
	 * Sets where key's downloaded copy is kept: a path in the cache directory, of which the entry
	 * keeps the file name.
	 */
	synchronized void setPath(String key, String path) {
		// Only the name is kept; getPath puts it back in the shared directory, so a path elsewhere
		// ends up there.
		entry(key).fileName = new File(path).getName();
	}

	/**
	 * A path in the cache directory for key's download: the last segment of the key's path (other
	 * characters than letters, digits, '.', '-' and '_' replaced by '_') after the key's hash, so
	 * that tracks of the same name get files of their own.
	 */
	String createPath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
		// A key whose last segment is "Song 1.mp3" and whose hash is 0x1a2b gives
		// "00001a2b-Song_1.mp3"; a negative hash prints as its eight two's-complement hex digits.
		return new File(directory, String.format(Locale.US, "%08x-%s", key.hashCode(), name)).getPath();
	}

	/**
	 * @return a copy of key's entry, or {@link CacheItem#empty()} when there is none.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// A copy, so a caller's changes never reach the map.
		return (item != null) ? new CacheItem(item) : CacheItem.empty();
	}

	synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item.fileName : "";
	}

	synchronized void setProgress(String key, int percent) {
		entry(key).progress = percent;
	}

	synchronized void setProgressWithStatus(String key, int percent, CacheItem.CacheStatus status) {
		entry(key).progress = percent;
		setStatus(key, status);
	}

	synchronized void setPosition(String key, int positionMillis) {
		entry(key).position = positionMillis;
	}

	/**
	 * Adds the entries saved in a cache file.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file.
	 */
	synchronized void read(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		// FileInputStream throws FileNotFoundException when the file is missing.
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			in.close();
		}
		try {
			// Entries are put in file order, least recently used first, which restores the access
			// order.
			JSONArray entries = new JSONArray(new String(data, StandardCharsets.UTF_8));
			for (int i = 0; i < entries.length(); i++) {
				JSONObject entry = entries.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.cached = entry.getBoolean("cached");
				item.fileName = entry.getString("fileName");
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
				item.position = entry.getInt("position");
				put(entry.getString("key"), item);
			}
		} catch (JSONException e) {
			// A missing or mistyped field ends the read here; entries put before it stay in the
			// map.
			throw new IOException("Not a cache file: " + file, e);
		}
	}

	synchronized void write(File file) throws IOException {
		JSONArray entries = new JSONArray();
		try {
			// Iterating is not an access, so the file is written least recently used first.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				entries.put(new JSONObject()
						.put("key", entry.getKey())
						.put("cached", item.cached)
						.put("fileName", item.fileName)
						.put("status", item.status.name())
						.put("progress", item.progress)
						.put("position", item.position));
			}
		} catch (JSONException e) {
			throw new IOException("Cannot write the cache file " + file, e);
		}
		// The JSON is built in full before the file is opened, so a JSON error leaves the old file
		// untouched.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}

	/**
	 * Callers hold the lock. A missing entry is created with CacheItem's defaults and counts
	 * against the capacity.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	/**
	 * Puts the entry, then drops the least recently used entries beyond the capacity, deleting
	 * their downloaded copies.
	 */
	private void put(String key, CacheItem item) {
		items.put(key, item);
		// The iterator starts at the least recently used entry; with capacity 0, even the entry
		// just put is dropped.
		Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
		while (items.size() > capacity) {
			Map.Entry<String, CacheItem> entry = eldest.next();
			eldest.remove();
			// Only cached entries have a copy to delete; others are dropped without a report.
			if (entry.getValue().cached) {
				File copy = new File(directory, entry.getValue().fileName);
				boolean deleted = copy.delete();
				DeleteCallback callback = deleteCallback;
				if (callback != null) {
					// Called while the lock is held, with whether the file was actually deleted.
					callback.onDeleted(entry.getKey(), copy.getPath(), deleted);
				}
			}
		}
	}
}
