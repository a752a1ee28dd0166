/*
 * Android service that owns the in-memory audio cache map for the currently selected cache file,
 * starts downloads, loads and saves through helper services, and republishes their outcomes as
 * local broadcasts. Callers choose a file with setCurrentFilename, which either reuses a map held
 * in the static registry or creates a fresh one and starts a loader. downloadFile raises a
 * foreground notification and starts the downloader. Four inner receivers take the downloader,
 * updater, loader and saver broadcasts, update the current map, track pending keys and a
 * foreground counter, and leave the foreground when that counter drops to zero, saving first if
 * the map changed after the last save. savingFilename, loadingFilename and queuedFilename stop a
 * second save or load of the same file from starting.
 */
package com.miritix.shaniatwain;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements CacheServiceApi {

	/**
	 * Capacity passed to every AudioCacheMap this class creates, both in the field initializer and
	 * in switchToFile and onCreate.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * An empty currentFilename means no file has been chosen yet, which setCurrentFilename treats
	 * as the first selection and handles by merging. An empty queuedFilename means nothing waits
	 * for a save to finish.
	 */
	private String currentFilename = "";
	private String queuedFilename = "";
	/**
	 * Each holds the file a loader or saver is running for, so a repeat request for the same name
	 * is skipped. They are reset to an empty string when the matching result broadcast arrives and
	 * in onCreate and onDestroy.
	 */
	private String loadingFilename;
	private String savingFilename;

	/**
	 * Wall-clock milliseconds. A change is unsaved when lastChangeTime is greater than
	 * lastSaveTime, for example a change at 5000 after a save at 4000.
	 */
	private long lastChangeTime;
	private long lastSaveTime;

	/**
	 * Installed on every map this service creates or adopts. A deletion reported by the map
	 * becomes a DELETED broadcast, and a failed one becomes an ERROR broadcast carrying the key
	 * and a formatted message.
	 */
	private AudioCacheMap.DeleteCallback mapCallback =
			new AudioCacheMap.DeleteCallback() {
				@Override
				public void onDeleted(String key, String path, boolean deleted) {
					if (deleted) {
						broadcastDeleted(key, path);
					}
					else {
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			};

	/**
	 * Process-wide registry of maps keyed by cache file name. It is created lazily as a
	 * ConcurrentHashMap, and the saver, loader and merge code reach maps through it by name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A map exists before onCreate runs, but its status listener is attached only in onCreate or
	 * switchToFile.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of startForeground calls not yet matched by a terminal download event. The receivers
	 * clamp it at zero and stop the foreground when it reaches zero.
	 */
	private int foregroundCount;
	/**
	 * Keys of downloads started by downloadFile or reported as DOWNLOADING. The set is reset to
	 * null instead of being left empty, and isPending treats null as holding nothing.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Optional second listener. When it is non-null, it gets each status change after the
	 * broadcast has been sent.
	 */
	private StatusListener listener;
	/**
	 * Attached to the current map. Stamping lastChangeTime here is what lets saveIfChanged and the
	 * SAVE_CACHE ONLY_IF_CHANGED option notice edits. The STATUS_CHANGE broadcast carries the
	 * status enum name and the key.
	 */
	private StatusListener statusListener =
			new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.miritix.shaniatwain.extra.STATUS", status.name());
			intent.putExtra("com.miritix.shaniatwain.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Set in onCreate, and every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	private void startForegroundNotification(Notification notification) {
		// Each call raises the counter by one and reuses one notification id, so a second download
		// replaces the notification rather than adding another.
		foregroundCount += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	public static void registerCache(String filename, AudioCacheMap map) {
		// A null or empty name is ignored. A null map removes the entry, so registerCache("a",
		// null) drops "a" from the registry.
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				}
				else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCache(String filename) {
		// Returns null for an empty name, before the first registration, or when nothing is
		// registered under that name.
		if (filename != null && filename.length() > 0) {
			return ((cacheMaps != null) ? cacheMaps.get(filename) : null);
		}
		return null;
	}

	private static void setNotFound(Context context, String filename) {
		// Stores the flag under "notfound_" plus the file name in the private preferences file
		// "AudioCacheService", so "old.cache" becomes "notfound_old.cache". apply writes
		// asynchronously. isNotFound reads the same key so that mergeAndDelete skips that file
		// later.
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(
					"AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private void startSaver(String filename, AudioCacheMap map) {
		// A save already running for the same file is not restarted. The map is registered under
		// the name before the saver starts, so the saver can look it up by name, and the saver is
		// started as a foreground service.
		if (filename != null && filename.length() > 0
			    && map != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, map);
			intent.putExtra("com.miritix.shaniatwain.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	private void switchToFile(String filename, boolean merge) {
		// With no registered map, a fresh empty map becomes current at once and a loader is
		// started. When the loader reports LOADED, the loader receiver calls this again, finds the
		// map registered under that name, and with merge true folds the map that was current into
		// it if the two differ. With a registered map, its callbacks are rewired to this service
		// first.
		AudioCacheMap map = getCache(filename);
		if (map == null) {
			currentCache = new AudioCacheMap(
					getDefaultCacheSize(), mapCallback);
			currentCache.statusListener = statusListener;
			registerCache(filename, currentCache);
			startLoader(filename);
		}
		else {
			map.deleteCallback = mapCallback;
			map.statusListener = statusListener;

			if (merge && currentCache != null && map != currentCache) {
				map.merge(currentCache);
			}

			currentCache = map;
		}
		// Updated in both branches, only after currentCache points at the map for this name.
		currentFilename = filename;
	}

	private static boolean isNotFound(Context context, String filename) {
		// An empty name or a missing flag gives false.
		boolean val = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				val = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return val;
	}

	private void saveIfChanged() {
		// Skips the save when nothing changed after the last SAVED broadcast from the saver.
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, currentCache);
		}
	}

	/**
	 * Sent by downloadFile when a cached file already exists on disk and no download is started.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", key);
		intent.putExtra("com.miritix.shaniatwain.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void saveCurrentCache() {
		// Registers the current map under the old name before saving, so the saver writes that map
		// and not whatever the registry held. setCurrentFilename calls this before switching away.
		registerCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	private void saveCache(String filename) {
		// The map saved is always currentCache, whatever name is passed, so a SAVE_CACHE intent
		// naming another file registers and writes the current map under that name.
		startSaver(filename, currentCache);
	}

	private boolean hasChangedSinceSave() {
		// The comparison is strict, so equal timestamps count as saved.
		return lastChangeTime > lastSaveTime;
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused for the foreground notification and for progress updates. It
		// targets the "audio_cache" channel created in onCreate, and alert-once keeps repeated
		// progress updates from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), "audio_cache")
	                .setContentTitle(getString(R.string.status_downloading))
	                .setCategory(Notification.CATEGORY_SERVICE)
	                .setSmallIcon(android.R.drawable.stat_sys_download)
	                .setTicker("")
	                .setOnlyAlertOnce(true)
	                .setOngoing(true)
	                .setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void addPending(String key) {
		// The set is created on first use. Adding a key twice leaves one entry.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Handles the five downloader broadcasts. An event is applied to the current map only when it
	 * was started for the current file or its key is tracked by the current map.
	 */
	public class FileDownloaderReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started for the cache file that is current now. A file
			// switch after the start makes this false.
			boolean inCurrent = (filename != null && filename.equals(currentFilename));

			if ("com.miritix.shaniatwain.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.miritix.shaniatwain.extra.FROM_URI");
				if (key != null && key.length() > 0
						 && (inCurrent || currentCache.isTracked(key))) {
					String path = intent.getStringExtra("com.miritix.shaniatwain.extra.TO_PATH");
					currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

					// Marking the key pending here makes its later DOWNLOADED, CANCELLED or ERROR
					// event release a foreground slot, even for downloads not started by
					// downloadFile.
					addPending(key);

					broadcastDownloading(key, path);
				}
			}
			// Marks the entry cached and downloaded, then fires the autoplay PendingIntent if one
			// was sent. A cancelled PendingIntent is ignored and does not stop the rest of the
			// handling.
			if ("com.miritix.shaniatwain.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.miritix.shaniatwain.extra.FROM_URI");
				if (key != null && key.length() > 0) {
					if (inCurrent || currentCache.isTracked(key)) {
						String path = intent.getStringExtra("com.miritix.shaniatwain.extra.TO_PATH");
						currentCache.setCached(key, true);
						currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(
								"com.miritix.shaniatwain.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(
									"com.miritix.shaniatwain.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException exc) {}
							}
						}

						// Computed before the key is removed, because isPending would return false
						// afterwards.
						boolean foreground = (inCurrent || isPending(key));
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);
						// Releases one foreground slot. With two downloads running, the count goes
						// from 2 to 1 and the notification stays. At 0, unsaved changes are saved
						// first and then the foreground and its notification are removed.
						if (foreground) {
							foregroundCount -= 1;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// This also runs when the key is tracked by the current map but was started
					// for another file, so both branches can apply to one event.
					if (!inCurrent) {
						// The result was intended for a different audio file
						// cache, so use a service to modify that cached file.
						String path = intent.getStringExtra("com.miritix.shaniatwain.extra.TO_PATH");
						// The update service is started only when the file name, key and path are
						// all non-empty.
						if (filename != null && !filename.isEmpty()
								 && key != null && !key.isEmpty()
								 && path != null && !path.isEmpty()) {
							Intent updateIntent = new Intent(
									"com.miritix.shaniatwain.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(),
									AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every extra of the downloader event, including the
								// autoplay flags, so the updater can pass them back in its SAVED
								// broadcast. The explicit filename, key and path extras are set
								// afterwards.
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.miritix.shaniatwain.extra.AUDIO_CACHE_FILENAME", filename);
							updateIntent.putExtra("com.miritix.shaniatwain.extra.KEY", key);
							updateIntent.putExtra("com.miritix.shaniatwain.extra.PATH", path);
							ContextCompat.startForegroundService(
							    AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			// Updates the shared notification with the file name and byte counts. Missing byte
			// extras default to 0.
			if ("com.miritix.shaniatwain.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.miritix.shaniatwain.extra.FROM_URI");
				if (key != null && key.length() > 0
						 && (inCurrent || currentCache.isTracked(key))) {
					long progress = intent.getLongExtra("com.miritix.shaniatwain.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.miritix.shaniatwain.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.miritix.shaniatwain.extra.TO_PATH");

					String text = "";
					// Keeps the text after the last forward slash, falling back to a backslash, so
					// "/data/a/track.mp3" shows "track.mp3". A path with neither slash is shown
					// whole.
					if (path != null) {
						text = path;
						int slash = text.lastIndexOf('/');
						if (slash < 0) {
							slash = text.lastIndexOf('\\');
						}
						if (slash >= 0) {
							text = text.substring(slash + 1);
						}
					}

					Notification notification = getNotificationBuilder()
					    .setContentText(text)
					    .setProgress((int)total, (int)progress, false)
					    .build();
					// Uses the foreground notification id, so the progress update replaces the
					// notification started by downloadFile.
					notificationManager.notify(
							R.id.audio_download_notification, notification);
				}
			}
			if ("com.miritix.shaniatwain.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.miritix.shaniatwain.extra.FROM_URI");
				if (key != null && key.length() > 0
						 && (inCurrent || currentCache.isTracked(key))) {
					currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

					// A cancelled download releases a slot and leaves the pending set only when it
					// was for the current file or was pending. Other cancellations just set the
					// status.
					boolean foreground = (inCurrent || isPending(key));

					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.miritix.shaniatwain.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.miritix.shaniatwain.extra.FROM_URI");
				if (key != null && key.length() > 0
						 && (inCurrent || currentCache.isTracked(key))) {
					currentCache.setStatus(key, CacheItem.CacheStatus.ERROR);

					// A non-empty downloader message is passed on in the ERROR broadcast.
					// Otherwise the generic error broadcast without a message is sent.
					String message = intent.getStringExtra("com.miritix.shaniatwain.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.miritix.shaniatwain.extra.ERROR_MESSAGE", message);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					else {
						broadcastError();
					}

					boolean foreground = (inCurrent || isPending(key));

					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Handles results of the AudioCacheUpdater service, which records downloads that finished for
	 * a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miritix.shaniatwain.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.miritix.shaniatwain.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.miritix.shaniatwain.extra.PATH");

					// Autoplay is fired here because the updater forwards the extras copied from
					// the original DOWNLOADED event.
					boolean autoplay = intent.getBooleanExtra(
							"com.miritix.shaniatwain.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(
								"com.miritix.shaniatwain.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException exc) {}
						}
					}

					// A pending key holds a foreground slot from downloadFile, so it is released
					// here. DOWNLOADED is broadcast in both branches.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						foregroundCount -= 1;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.miritix.shaniatwain.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.miritix.shaniatwain.extra.KEY");
				// Cancelled or failed updates only release the foreground slot of a pending key.
				// No broadcast is sent for them.
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					foregroundCount -= 1;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.miritix.shaniatwain.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.miritix.shaniatwain.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					foregroundCount -= 1;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}

	}

	/**
	 * Handles the loader broadcasts, both for ordinary loads of the current file and for
	 * merge-and-delete loads of another file.
	 */
	public class AudioCacheLoaderReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miritix.shaniatwain.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra(
							"com.miritix.shaniatwain.extra.MERGE_AND_DELETE", false);
					// The other file's map takes in the current map's entries, becomes current and
					// is registered under currentFilename. currentFilename itself is unchanged, so
					// the loaded contents are absorbed into the current cache file.
					if (mergeAndDelete) {
						if (filename != null && filename.length() > 0
								 && !filename.equals(currentFilename)) {
							AudioCacheMap map = getCache(filename);
							if (map != null) {
								if (map != null) {
									map.deleteCallback = mapCallback;
									map.statusListener = statusListener;
									if (map != currentCache && currentCache != null) {
										map.merge(currentCache);
									}
									currentCache = map;
									registerCache(currentFilename, currentCache);
								}

								// The absorbed file is then deleted in the background, flagged as
								// not found and dropped from the registry, so mergeAndDelete will
								// not load it again. The deletion result is not used.
								File file = getFileStreamPath(filename);
								String path = file.getAbsolutePath();
								if (file.exists()) {
									DeleteFileTask task = new DeleteFileTask(
											new DeleteFileTask.DeleteResultListener() {
										@Override
										public void onResult(boolean deleted) {
										} });
									task.execute(path);
								}

								setNotFound(AudioCacheService.this, filename);

								if (filename != null && filename.length() > 0
										 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}

								// Stamping the change time makes the merged map count as unsaved.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else {
						// A load that finishes after the user switched to another file is ignored.
						// Otherwise switchToFile with merge folds in the entries added to the
						// placeholder map while loading.
						if (filename.equals(currentFilename)) {
							switchToFile(filename, true);
							if (filename.equals(queuedFilename)) {
								queuedFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(filename);
							// Clearing this lets a later startLoader for the same name run again.
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.miritix.shaniatwain.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
				// Cancellation is reported only for the load now in progress.
				if (filename != null && filename.equals(loadingFilename)) {
						broadcastCancelled(filename);
						loadingFilename = "";
				}
			}
			else if ("com.miritix.shaniatwain.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.miritix.shaniatwain.extra.MERGE_AND_DELETE", false);
				// In merge-and-delete mode a missing file is flagged so it is not tried again, and
				// no error is broadcast. An ordinary load reports an error only if it is the
				// active one.
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
			else if ("com.miritix.shaniatwain.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.miritix.shaniatwain.extra.MERGE_AND_DELETE", false);
				// Loader errors during merge-and-delete are dropped without a broadcast.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Handles saver results. Each one is acted on only when it names the file now being saved.
	 */
	public class AudioCacheSaverReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miritix.shaniatwain.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Recording the save time makes hasChangedSinceSave false until the next
					// status change.
					lastSaveTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.miritix.shaniatwain.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);

					savingFilename = "";

					// Whatever the outcome of the save, a queued file name is loaded next and the
					// queue is cleared.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.miritix.shaniatwain.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			else if ("com.miritix.shaniatwain.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoader(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}

	}

	/*package*/ final void startLoader(String filename) {
		// A load already running for the same name is not restarted. The loader is started with
		// startService, unlike the saver, which is started as a foreground service.
		if (filename != null && filename.length() > 0
			    && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.miritix.shaniatwain.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = "";
			}
		}
	}

	/*package*/ final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.shaniatwain.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*package*/ final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.shaniatwain.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*package*/ void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", key);
		intent.putExtra("com.miritix.shaniatwain.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*package*/ final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", key);
		intent.putExtra("com.miritix.shaniatwain.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*package*/ final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", key);
		intent.putExtra("com.miritix.shaniatwain.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*package*/ final void broadcastError() {
		// Sends the ERROR action with an empty FILE extra and no message. broadcastErrorMessage
		// uses the same action, so receivers tell the two apart by the extras.
		Intent intent = new Intent();
		intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.shaniatwain.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/*package*/ final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.miritix.shaniatwain.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.miritix.shaniatwain.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.miritix.shaniatwain.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/*package*/ final boolean isPending(String key) {
		// False for a null key or when no downloads are pending.
		return (pendingDownloads != null && key != null
				&& pendingDownloads.contains(key));
	}

	// ------------------------------------------------------------------------
	// public api
	// ------------------------------------------------------------------------

	public final boolean deleteCachedFile(final String key) {
		// Returns false for no cache, an empty key, no network, or a key that is not cached.
		// Otherwise it returns true before deletion finishes, and the outcome arrives later as a
		// DELETED or ERROR broadcast.
		if (currentCache == null || key == null || key.length() <= 0) {
			return false;
		}

		if (!NetworkChecker.isConnected()) {
			return false;
		}

		if (!currentCache.isCached(key)) {
			return false;
		}

		final String path = currentCache.getPath(key);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// Deletes on a background task. On success the entry goes back to READY and is
				// marked not cached before DELETED is broadcast.
				DeleteFileTask task = new DeleteFileTask(
						new DeleteFileTask.DeleteResultListener() {
							@Override
							public void onResult(boolean deleted) {
								if (deleted) {
									currentCache.setCached(key, false);
									currentCache.setStatus(key, CacheItem.CacheStatus.READY);
									broadcastDeleted(key, path);
								}
								else {
									broadcastErrorMessage(
											key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
				task.execute(path);
			}
			else {
				// A file that is already gone is just marked not cached and READY, and no
				// broadcast is sent.
				currentCache.setCached(key, false);
				currentCache.setStatus(key, CacheItem.CacheStatus.READY);
			}
		}

		return true;
	}

	public final boolean downloadFile(String key,
	                            boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A key already pending returns true without a second download. This check comes before
		// the null check, which is fine because isPending returns false for null.
		if (isPending(key)) {
			return true;
		}

		if (currentCache == null || key == null || key.length() <= 0) {
			return false;
		}

		// Without overwrite, a cached entry whose file still exists is reported as already in the
		// cache. A cached entry whose file is missing falls through and is downloaded again.
		if (!overwrite && currentCache.isCached(key)) {
			String path = currentCache.getPath(key);
			File audioFile = new File(path);
			if (audioFile.exists()) {
				currentCache.setStatus(key, CacheItem.CacheStatus.READY);

				broadcastAlreadyInCache(key, path);

				return true;
			}
		}

		// With no network, the method returns false before the status is changed to QUEUED.
		if (!NetworkChecker.isConnected()) {
			return false;
		}

		currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

		// The result of mkdirs is ignored, because the directory may already exist.
		File cacheDirectory = new File(currentCache.getDirectory());
		cacheDirectory.mkdirs();

		// The new path is stored in the map before the downloader starts, and the downloader gets
		// TO_PATH as read back from the map.
		String path = currentCache.createPath(key);
		currentCache.setPath(key, path);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", key);
		intent.putExtra("com.miritix.shaniatwain.extra.TO_PATH", currentCache.getPath(key));
		intent.putExtra("com.miritix.shaniatwain.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.miritix.shaniatwain.extra.AUTOPLAY", autoplay);
		// Records which cache file started the download, so the receivers can compare it with
		// currentFilename and send results for an older file to the updater.
		intent.putExtra("com.miritix.shaniatwain.extra.AUDIO_CACHE_FILENAME", currentFilename);
		intent.putExtra("com.miritix.shaniatwain.extra.TIMESTAMP", System.currentTimeMillis());
		if (pendingIntent != null) {
			intent.putExtra("com.miritix.shaniatwain.extra.AUTOPLAY_INTENT", pendingIntent);
		}

		intent.putExtra("com.miritix.shaniatwain.extra.OVERWRITE", false);

		// The downloader is told that text/html responses are not acceptable for an audio
		// download.
		ArrayList<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.miritix.shaniatwain.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

		// The foreground slot is taken only for a download that starts; its terminal event gives it
		// back.
		startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build());

		startService(intent);

		// The key is marked pending only after the service start, pairing it with the foreground
		// slot taken above.
		addPending(key);

		return true;
	}

	public final boolean download(final String key) {
		// Downloads without overwriting an existing cached file and without autoplay.
		return downloadFile(key, false, false, null);
	}

	public final void cancelDownload(String key) {
		// Only a QUEUED or DOWNLOADING entry is cancelled. The downloader receives a CANCEL
		// action, and the outcome comes back as a CANCELLED broadcast handled by
		// FileDownloaderReceiver.
		if (currentCache == null || key == null || key.length() <= 0) {
			return;
		}

		CacheItem.CacheStatus status = currentCache.getStatus(key);
		if (status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING) {

			Intent intent = new Intent(
					"com.miritix.shaniatwain.FileDownloader.action.CANCEL",
			    null,
					getApplicationContext(),
					FileDownloader.class);

			intent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", key);
			intent.putExtra("com.miritix.shaniatwain.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.miritix.shaniatwain.extra.AUDIO_CACHE_FILENAME", currentFilename);

			startService(intent);
		}
	}

	public final CacheItem getCacheItem(String key) {
		// The fallbacks apply after onDestroy has set currentCache to null.
		return (currentCache != null) ? currentCache.getItem(key) : CacheItem.empty();
	}

	public final boolean isTracked(String key) {
		return (currentCache != null) ? currentCache.isTracked(key) : false;
	}

	public final boolean hasCachedFile(String key) {
		return (currentCache != null) ? currentCache.isCached(key) : false;
	}

	public final String getCachePath(String key) {
		return (currentCache != null) ? currentCache.getPath(key) : "";
	}

	public final String getCacheDirectory() {
		return (currentCache != null) ? currentCache.getDirectory() : "";
	}

	public final String getFileNameFor(String key) {
		return (currentCache != null) ? currentCache.getFileName(key) : "";
	}

	/**
	 * The full path of a file name of the cache directory, as CacheItem.fileName gives it.
	 */
	public final String getFilePath(String fileName) {
		return new File(getCacheDirectory(), fileName).getPath();
	}

	public final void setCurrentFilename(String filename) {
		// The name must be non-null. Choosing the current file again does nothing. The first
		// choice merges entries gathered before any file was set. A later choice saves the old
		// file under its own name and switches without merging.
		if (filename.length() > 0) {
			if (currentCache != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchToFile(filename, true);
					return;
				}
				saveCurrentCache();
			}

			switchToFile(filename, false);
		}
	}

	public final void mergeAndDelete(String filename) {
		// Files that are empty, flagged as not found, or current are skipped. The loader runs in
		// merge-and-delete mode, and AudioCacheLoaderReceiver handles its result.
		if (filename.length() > 0 && !isNotFound(this, filename)
				&& !filename.equals(currentFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.miritix.shaniatwain.extra.FILENAME", filename);
			intent.putExtra("com.miritix.shaniatwain.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus newStatus) {
		// Each setter below writes to the current map and does nothing after onDestroy.
		if (currentCache != null) {
			currentCache.setStatus(key, newStatus);
		}
	}

	public final void setCached(String key, boolean newCached) {
		if (currentCache != null) {
			currentCache.setCached(key, newCached);
		}
	}

	public final void setProgressWithStatus(String key, int percent,
	                                  CacheItem.CacheStatus newStatus) {
		if (currentCache != null) {
			currentCache.setProgressWithStatus(key, percent, newStatus);
		}
	}

	public final void setProgress(String key, int percent) {
		if (currentCache != null) {
			currentCache.setProgress(key, percent);
		}
	}

	/**
	 * Keeps where playback of the track resumes; 0 rewinds it.
	 */
	public final void setPosition(String key, int positionMillis) {
		if (currentCache != null) {
			currentCache.setPosition(key, positionMillis);
		}
	}

	// ------------------------------------------------------------------------
	// service methods
	// ------------------------------------------------------------------------

	@Override
	public IBinder onBind(Intent intent) {
		// The binder gives in-process clients direct access to this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The static helpers are set up with this context before receivers are registered or any
		// download checks connectivity.
		AudioCacheMap.init(this);
		NetworkChecker.init(this);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// On Android O and later the "audio_cache" channel used by the notification builder must
		// exist. It is low importance, hidden on the lock screen, and has no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
			    NotificationManager.IMPORTANCE_LOW);

			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null map or the EMPTY sentinel is replaced by a fresh map, and the status listener is
		// attached in either case.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), mapCallback);
		}
		currentCache.statusListener = statusListener;

		// Each receiver is created and registered only once, and each filter lists every action
		// that its onReceive handles.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.miritix.shaniatwain.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.miritix.shaniatwain.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.miritix.shaniatwain.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.miritix.shaniatwain.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.miritix.shaniatwain.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.miritix.shaniatwain.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Reset here so the first save of any file can start.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.miritix.shaniatwain.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.miritix.shaniatwain.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.miritix.shaniatwain.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.miritix.shaniatwain.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.miritix.shaniatwain.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so no result can change state during teardown.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// A pending save is started while the map is still attached. The map's listener and
		// callback are then cleared, so a map kept in the static registry stops calling into this
		// destroyed service.
		saveIfChanged();

		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action must be non-null because equals is called on it. START and SET_ITEM only
		// start the service.
		String action = intent.getAction();

		if (action.equals("com.miritix.shaniatwain.AudioCache.action.START")) {
		}

		else if (action.equals("com.miritix.shaniatwain.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
			// A SAVE_CACHE or LOAD_CACHE intent without a file name uses the current file. With
			// ONLY_IF_CHANGED set, the save is skipped when nothing changed.
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.miritix.shaniatwain.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}

		else if (action.equals("com.miritix.shaniatwain.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.miritix.shaniatwain.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}

			startLoader(filename);
		}

		else if (action.equals("com.miritix.shaniatwain.AudioCache.action.SET_ITEM")) {

		}

		else if (action.equals("com.miritix.shaniatwain.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.miritix.shaniatwain.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.miritix.shaniatwain.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.miritix.shaniatwain.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.miritix.shaniatwain.extra.AUTOPLAY_INTENT");

			downloadFile(key, overwrite, autoplay, pendingIntent);
		}

		else if (action.equals("com.miritix.shaniatwain.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.miritix.shaniatwain.extra.FROM_URI");

			deleteCachedFile(key);
		}

		// The service is not recreated after the system kills it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
