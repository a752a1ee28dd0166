package com.miritix.shaniatwain;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a cache file's name (AudioCacheService.getCache) to that
 * file in the app's files. AudioCacheService starts it as a foreground service. Each request is
 * answered by SAVED or ERROR, with the file name.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.miritix.shaniatwain.AudioCacheSaver.broadcast.";
	private static final String EXTRA_FILENAME = "com.miritix.shaniatwain.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the services that write cache files, in AudioCacheService's channel.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// AudioCacheService starts this as a foreground service, so it enters the foreground as
		// soon as it exists, before any request is handled.
		startForeground(R.id.audio_save_notification, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// ERROR unless a map is registered under the name and written; a missing map is answered
		// the same way as a failed write.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(getFileStreamPath(filename));
				result = "SAVED";
			} catch (IOException e) {
				// answered by ERROR
			}
		}
		// Sent for every request, with the file name, so a listener can tell which file's save
		// finished.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(BROADCAST_PREFIX + result).putExtra(EXTRA_FILENAME, filename));
	}
}
