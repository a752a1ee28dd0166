package com.miritix.shaniatwain;

/**
 * What the download cache knows of one track: whether a downloaded copy exists, the copy's file
 * name in the cache directory, the track's download or play status, the download progress and
 * the position playback resumes at.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		READY,
		PLAYING,
		STREAMING,
		STOPPED,
		PAUSED
	}

	/**
	 * One instance is shared by every caller of empty(). Its fields are public, so a change made
	 * through one caller shows for all of them.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** True when the file named by fileName holds a complete download of the track. */
	public boolean cached;
	/** The downloaded copy's name inside the cache directory, or "". */
	public String fileName = "";
	public CacheStatus status = CacheStatus.NONE;
	/** Download progress, in percent. */
	public int progress;
	/** Where playback resumes, in ms. */
	public int position;

	CacheItem() {
	}

	/**
	 * Copies field by field. fileName is an immutable String and status an enum, so the copy
	 * shares nothing that can change.
	 */
	CacheItem(CacheItem other) {
		cached = other.cached;
		fileName = other.fileName;
		status = other.status;
		progress = other.progress;
		position = other.position;
	}

	/**
	 * The one item standing for a track the cache does not track.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
