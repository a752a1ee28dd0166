package com.miritix.shaniatwain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a new cache map and registers it under the file's
 * name (AudioCacheService.registerCache) before reporting LOADED; or reports FILE_NOT_FOUND or
 * ERROR. Each report carries the file name and echoes MERGE_AND_DELETE. The file is left in
 * place.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.miritix.shaniatwain.AudioCacheLoader.broadcast.";
	private static final String EXTRA_FILENAME = "com.miritix.shaniatwain.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.miritix.shaniatwain.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// A new map with no delete callback: entries beyond the capacity in the file are dropped
		// while reading, and their copies deleted unreported.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		String result;
		try {
			// getFileStreamPath resolves the name in the app's private files directory; a name
			// holding a path separator throws IllegalArgumentException.
			map.read(getFileStreamPath(filename));
			// Registered only after a complete read, so a partly read file never becomes a cache.
			AudioCacheService.registerCache(filename, map);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
	}
}
