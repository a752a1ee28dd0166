package com.miritix.shaniatwain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * loading, expansion and saving requests on a separate handler thread. The
 * results are sent as local broadcasts.
 */

public class Audio541676_PlaylistManager extends IntentService {
	/**
	 * Status is kept in its own preferences file so other components can read it through
	 * readStatus without binding to the service.
	 */
	private static final String PREFS_NAME = "com.miritix.shaniatwain.Audio541676.PlaylistManager";
	private static final String ACTION_PREFIX = "com.miritix.shaniatwain.Audio541676.PlaylistManager.";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_PREFIX = "com.miritix.shaniatwain.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PREF_NAME_STATUS = "STATUS";
	/**
	 * Static so the result of a load outlives this service instance and can be read through
	 * getLoadedPlaylist; expand and save work on whatever is held here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. Used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so every later request to this instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio541676_PlaylistManager() {
		super("Audio541676_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the playlist stored in
	 * the given file, regardless of its age.
	 */

	static Intent createLoadIntent(
				Context context,
				String filename
	) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
					Audio541676_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent;

		if (intent != null) {
			final String action = intent.getAction();

			// Each branch records a status before any broadcast, so the EXTRA_STATUS in that
			// broadcast matches the preference value.
			if (ACTION_LOAD.equals(action)) {
				updateStatus(ManagerStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of one day applies only to intents built without createLoadIntent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DEFAULT_MAX_AGE_MILLISECS);

				// A null or empty filename is treated as a load error and nothing is opened.
				if ((filename != null) && (!"".equals(filename))) {
					// Load playlist.
					Playlist playlist = loadPlaylist(filename,
								maxAgeMillis);

					// If the service, the file store or the expander has been
					// cancelled, report a cancellation instead of the result.
					if (!cancelled &&
							((fileStore == null) || !fileStore.isCancelled()) &&
							((expander == null) || !expander.isCancelled())) {
						// A null playlist here means the file was missing, stale or unreadable;
						// the status set by loadPlaylist tells which one.
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The shared playlist is replaced only on success, so a failed
								// load keeps the previous playlist.
								loadedPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							// Carries the status from loadPlaylist, such as STALE or NOT_FOUND, so
							// receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						updateStatus(ManagerStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
				} else {
					updateStatus(ManagerStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(ManagerStatus.EXPANDING);

				String playlistId = null;

				boolean saveAfterExpanding;
				Playlist playlist = null;
				Playlist expandedPlaylist = null;
				Resources resources;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				// Expansion works on the playlist from the last load or setLoadedPlaylist; if
				// there is none, the request fails at once.
				playlist = loadedPlaylist;

				if (playlist != null) {
					playlistId = playlist.id;

					// Link expansion.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs a filename and the flag. An empty name turns saving off; a null
					// name passes this test and is rejected later in savePlaylist.
					saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (!cancelled) {
						if (playlist != null) {
							resources = getResources();
	
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.name);
								String[] files;
								String[] titles;
								String[] descriptions;
								String[] trackTypes;
								
								if (expander != null) {
									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									
									// The expander starts from the current lists, and expand adds
									// the resource arrays to them.
									expander.files = playlist.files;
									expander.titles = playlist.titles;
									expander.descriptions = playlist.descriptions;
									expander.trackTypes = playlist.trackTypes;
									expandedPlaylist = expander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					} else {
						updateStatus(ManagerStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
						return;
					}

					// A cancelled expander is reported as a cancellation
					// rather than as an error.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(ManagerStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						updateStatus(ManagerStatus.EXPANDED);

						// Tell AudioService that the loaded playlist has been
						// expanded.
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// The shared playlist is swapped only after AudioService has been
							// told, with the playlist from before expansion.
							loadedPlaylist = expandedPlaylist;
	
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving runs on this same worker thread right after expansion, before the
						// next queued intent is handled.
						if (saveAfterExpanding) {
							// Expanding is synchronous, so the result can be
							// saved here.
							savePlaylist(expandedPlaylist,
									filename);
						}
					} else {
						updateStatus(ManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(ManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(ManagerStatus.SAVING);

				// Saves whatever playlist is shared now. If nothing was loaded, this leads to
				// ERROR_SAVING.
				savePlaylist(
						loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent would only see it after
		// all queued work. The intent is still passed to super, so it also reaches onHandleIntent,
		// which does nothing with it.
		if ((intent != null) &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (fileStore != null) {
				// The file store's state is set directly so that isCancelled returns true in the
				// load path.
				fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the {@link Playlist} stored in the given file.
	 *
	 * @param filename The name of the file from which to recover the
	 *        {@link Playlist}.
	 * @param maxAgeMillis If positive, the maximum age of the file; an older
	 *        file is reported as stale and not read.
	 *
	 * @return The {@link Playlist}, or null if it could not be loaded.
	 */

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can cancel the operation in progress.
		fileStore = new Playlist.PlaylistFileStore();
	
		if (fileStore != null) {
			try {
				// The time is taken before opening, so the time spent opening does not count
				// toward the file's age.
				long now = System.currentTimeMillis();

				fileStore.open(this, filename);
        if (!fileStore.isCancelled() && !fileStore.isFailed()) {
			        long ageMillis = now - fileStore.lastModified;

			        // A negative age means the file's date is in the future. When a max age is
			        // set, that counts as stale too.
			        if ((maxAgeMillis > 0) &&
					        ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
				        // Note that age may be positive or negative since
				        // changes to system clock can cause the last modified date
				        // to be ahead of the current date.
				        playlist = null;
			          updateStatus(ManagerStatus.STALE);
      		  } else {
				        // AudioService is told only for a fresh read, not for a stale or failed
				        // one.
				        playlist = fileStore.readPlaylist(this);
				        updateStatus(ManagerStatus.FRESH);
				        AudioService.onPlaylistLoaded(playlist);
			      }
        } else if (fileStore.isFailed()) {
          updateStatus(ManagerStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This must come before the IOException catch because FileNotFoundException is a subclass
        // of it.
        updateStatus(ManagerStatus.NOT_FOUND);
		  } catch (IOException e) {
      e.printStackTrace();
        updateStatus(ManagerStatus.ERROR_LOADING);
		  }
	  }

		return playlist;
	}

	// This function does not have internal cancellation.
	private void savePlaylist(Playlist unsavedPlaylist, String filename) {
		if ((unsavedPlaylist != null) && 
				(filename != null) &&
				(!"".equals(filename))) {
			// Any failure below falls through to ERROR_SAVING and an error broadcast. That also
			// covers a null playlist or a null or empty filename.
			updateStatus(ManagerStatus.SAVING);

			// Replaces the field, so after a save, cancellation and onDestroy act on this save
			// store.
			fileStore = new Playlist.PlaylistFileStore(unsavedPlaylist);
		
			if (fileStore == null) {
				return;
			}

			try {
				fileStore.save(this, filename);

				updateStatus(ManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
		
				// This early return keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(ManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because the broadcast copies its name.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void updateStatus(ManagerStatus status) {
		this.status = status;
		// The field is updated first so the worker thread sees the new value even if the
		// preference write is slow.
		storeStatus(PREF_NAME_STATUS, status);
	}

	// Persists the status in shared preferences so it can be read from other
	// components.
	private void storeStatus(String key, ManagerStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
		
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Saving is allowed to complete; other unfinished file operations and
		// expansions are cancelled.
		if ((status != ManagerStatus.SAVING) &&
				(fileStore != null) &&
				(fileStore.isLoading() || fileStore.isSaving())) {
			fileStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Gets the most recently loaded {@link Playlist}.
	 *
	 * @return The most recently loaded {@link Playlist}.
	 */

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the stored status of this service.
	 *
	 * @param context The {@link ContextWrapper} from which to read the status.
	 *
	 * @return The current status.
	 */

	static ManagerStatus readStatus(ContextWrapper context) {
		ManagerStatus status = ManagerStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((sharedPreferences != null) &&
				sharedPreferences.contains(PREF_NAME_STATUS)) {
			// valueOf throws if the stored name matches no ManagerStatus constant.
			status = ManagerStatus.valueOf(sharedPreferences.getString(PREF_NAME_STATUS, ManagerStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Tests whether we are currently expanding links.
	 *
	 * @param context The {@link ContextWrapper} from which to read the status.
	 *
	 * @return Whether we are currently expanding links.
	 */

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == ManagerStatus.EXPANDING;
	}

	/**
	 * Tests whether we are currently loading a file or expanding links.
	 *
	 * @param context The {@link ContextWrapper} from which to read the status.
	 *
	 * @return Whether we are currently loading a file or expanding links.
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		ManagerStatus status = readStatus(context);
		return (status == ManagerStatus.LOADING) ||
				(status == ManagerStatus.EXPANDING);
	}

	/**
	 * Tests whether we are currently saving a file or expanding links.
	 *
	 * @param context The {@link ContextWrapper} from which to read the status.
	 *
	 * @return Whether we are currently saving a file or expanding links.
	 */

	static boolean isSavingOrExpanding(ContextWrapper context) {
		ManagerStatus status = readStatus(context);
		return (status == ManagerStatus.SAVING) ||
				(status == ManagerStatus.EXPANDING);
	}

	/**
	 * Gets the prefix for actions from this class.
	 * 
	 * @return The prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the most recently loaded playlist.
	 * 
	 * @param playlist The playlist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
