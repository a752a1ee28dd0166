package com.miritix.shaniatwain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one
 * (action SET_DOWNLOADED: KEY downloaded to PATH, in the file AUDIO_CACHE_FILENAME). It updates
 * the map registered under that name, else the file's own entries, and writes them to the file.
 * AudioCacheService starts it as a foreground service. Each request is answered by SAVED or
 * ERROR, carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {
	private static final String BROADCAST_PREFIX = "com.miritix.shaniatwain.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PREFIX = "com.miritix.shaniatwain.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_update_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		File file = getFileStreamPath(filename);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		// A failed read also ends here, so nothing is written and the answer is ERROR.
		try {
			if (map == null) {
				// No map is registered under this name, so the file's own entries are read into a
				// fresh map; a file not written yet starts empty.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				if (file.exists()) {
					map.read(file);
				}
			}
			// Together these three calls mark the entry as downloaded at PATH; the whole map is
			// then written back.
			map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.write(file);
			result = "SAVED";
		} catch (IOException e) {
			// answered by ERROR
		}
		// The request's own extras travel back, so a listener can act on them (such as AUTOPLAY)
		// without keeping the request.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST_PREFIX + result).putExtras(intent));
	}
}
