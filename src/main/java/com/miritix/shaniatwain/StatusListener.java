package com.miritix.shaniatwain;

/**
 * Told of every status change of an entry of an {@link AudioCacheMap}.
 */
public interface StatusListener {
	/**
	 * status is the entry's new status, and key identifies the entry in the map.
	 */
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
