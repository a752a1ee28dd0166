package com.miritix.shaniatwain;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} for loading and saving {@link Playlist}s, and for "expanding" the
 * current {@link Playlist} with tracks described by string-array resources.  The work is done in
 * the background rather than in an Activity.
 * <p>
 * Action Intents:
 *   <dl>
 *      <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.action.LOAD</dt>
 *      <dd>loads a playlist from the given filename, unless it is older than the given
 *      maximum age</dd>
 *      <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.action.SAVE</dt>
 *      <dd>saves the current playlist to the given filename</dd>
 *      <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.action.EXPAND</dt>
 *      <dd>builds a new playlist from the current one and the given file, title, description and
 *      track type resources, optionally saving it afterwards</dd>
 *      <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.action.CANCEL</dt>
 *      <dd>cancels the running load or expansion and stops the service</dd>
 *   </dl>
 * <p>
 * Broadcast Intents:
 *   <dl>
 *      <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</dt>
 *      <dd>broadcast if a playlist was not loaded (e.g. if the file doesn't exist, is too old, or
 *      an I/O error occurs during load)</dd>
 *      <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_LOADED</dt>
 *      <dd>broadcast once a playlist has been successfully loaded</dd>
 *      <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_SAVED</dt>
 *      <dd>broadcast once a playlist has been successfully saved</dd>
 *      <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_EXPANDED</dt>
 *      <dd>broadcast once a playlist has been expanded in memory</dd>
 *   </dl>
 * <p>In addition, should an error occur or an operation be cancelled, the following is broadcast:
 *   <dl>
 *       <dt>com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.ERROR</dt>
 *       <dd>carries the current status and, where known, the filename and playlist id</dd>
 *   </dl>
 */
public class Audio542026_PlaylistManager extends IntentService {

    private static final String PREFS = "com.miritix.shaniatwain.Audio542026.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private volatile Playlist.PlaylistFileStore storage;

    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    // Sends local broadcasts about playlist events.
    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    private volatile ManagerStatus status = ManagerStatus.UNKNOWN;

    public static final String ACTION_LOAD = "com.miritix.shaniatwain.Audio542026.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.miritix.shaniatwain.Audio542026.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.miritix.shaniatwain.Audio542026.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.miritix.shaniatwain.Audio542026.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.miritix.shaniatwain.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE = "com.miritix.shaniatwain.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final long MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;

    // These extra params are only used for 'expand' requests.
    public static final String EXTRA_FILES_RES_ID = "com.miritix.shaniatwain.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.shaniatwain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.miritix.shaniatwain.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.shaniatwain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Only used for 'expand' requests.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.shaniatwain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.miritix.shaniatwain.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_PREFIX = "com.miritix.shaniatwain.Audio542026.PlaylistManager.";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.miritix.shaniatwain.PlaylistManager.extra.STATUS";

    // Shares the current playlist through a static field.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio542026_PlaylistManager() {
        super("Audio542026_PlaylistManager");
    }

    /**
     * Supplies the status of the {@code PlaylistManager} when this was last updated.
     * @param context   the {@link ContextWrapper} from which the {@link SharedPreferences} can be
     *                  accessed.
     * @return  The {@link ManagerStatus} obtained from the {@link SharedPreferences}
     */
    static ManagerStatus readStatus(ContextWrapper context) {
        ManagerStatus status = ManagerStatus.UNKNOWN;

        // Recover the last-saved status of the PlaylistManager.
        SharedPreferences sp = context.getSharedPreferences(PREFS, MODE_PRIVATE);

        // Only a key that was already stored is parsed. valueOf throws IllegalArgumentException if
        // the stored name no longer matches a ManagerStatus constant.
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = ManagerStatus.valueOf(sp.getString(STATUS_KEY, ManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio542026_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // The status is set before broadcastError, because the broadcast carries the current
            // status.
            setStatus(ManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(ManagerStatus.SAVING);

            // Each save replaces the shared store, so a later CANCEL or onDestroy acts on this
            // write.
            storage = new Playlist.PlaylistFileStore(playlist);
            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);
                setStatus(ManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ManagerStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The status is kept both in the field, which feeds the broadcasts from this instance, and in
     * SharedPreferences, which the static is* queries read from other components.
     */
    private void setStatus(ManagerStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localBroadcast = new Intent();
        localBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra(EXTRA_FILENAME, filename);


        broadcastManager.sendBroadcast(localBroadcast);
    }

    /**
     * Broadcasts that an error has occurred within the currently executing invocation of
     * {@code PlaylistManager}, together with the current status.
     * @param filename      the filename concerned, or {@code null}
     * @param playlistId    the id of the playlist concerned, or {@code null}
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localBroadcast = new Intent();
        localBroadcast.setAction(BROADCAST_ERROR);
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra(EXTRA_STATUS, status.name());

        // Supply additional info.
        if (filename != null) {
            localBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localBroadcast);
    }


    private void putStatus(String key, ManagerStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call that follows sees the new
                // status. This runs on the worker thread, except when the status is set from
                // onStartCommand.
                ed.commit();
            }
        }
    }

    /**
     * @param context   the {@link ContextWrapper} from which the last-saved status is read
     * @return  {@code true} if the last-saved status is {@link ManagerStatus#EXPANDING}
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == ManagerStatus.EXPANDING;
    }

    /**
     * @param context   the {@link ContextWrapper} from which the last-saved status is read
     * @return  {@code true} if the last-saved status indicates that the PlaylistManager is either
     * loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        ManagerStatus status = readStatus(context);
        return status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING;
    }

    /**
     * @param context   the {@link ContextWrapper} from which the last-saved status is read
     * @return  {@code true} if the last-saved status indicates that the PlaylistManager is either
     * saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        ManagerStatus status = readStatus(context);

        return status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String intentAction = intent.getAction();
            // onStartCommand runs on the main thread, so CANCEL takes effect immediately instead
            // of waiting behind the queued work in onHandleIntent. That is why storage, expander
            // and cancelled are volatile.
            if (ACTION_CANCEL.equals(intentAction)) {
                cancelled = true;
                // Setting the store's state lets a read or write already in progress on the worker
                // thread see the cancellation.
                if (storage != null) {
                    storage.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service after cancelling; onDestroy then also cancels any store or
                // expander still reading, writing, pending or running.
                stopSelf();
            }
        }

        // The intent is still passed on, so a CANCEL action is queued to onHandleIntent too, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Creates an Intent that requests loading the playlist from the given file, whatever its age.
     * @param context   the context used to address this service
     * @param filename  the filename from which the playlist is loaded
     * @return  an Intent by which the requested action can be invoked
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio542026_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts the file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String intentAction = intent.getAction();
        if (ACTION_LOAD.equals(intentAction)) {
            // Set the status as soon as it starts loading.
            setStatus(ManagerStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When no max age extra is supplied, a one-day limit applies; only an explicit 0 (or
            // less) disables the age check.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MILLISECS_PER_DAY);

            // No filename: report an error.
            if (filename == null || "".equals(filename)) {
                setStatus(ManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist newPlaylist = loadPlaylist(filename, maxAge);

            // Checked after loadPlaylist returns, because a cancel arrives through onStartCommand
            // on the main thread while this worker thread is still loading. The flag, the store's
            // state and the expander's state are all consulted, since cancel may have reached any
            // one of them first.
            if ((cancelled
                    || (storage != null && storage.isCancelled())
                    || (expander != null && expander.isCancelled()))) {
                setStatus(ManagerStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result covers stale, not found, I/O errors and a failed store. The reason is
            // carried in EXTRA_STATUS, which was set by loadPlaylist.
            if (newPlaylist == null) {
                Intent localBroadcast = new Intent();
                localBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                localBroadcast.putExtra(EXTRA_STATUS, status.name());
                localBroadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(localBroadcast);

                return;
            }

            if (newPlaylist != null) {
                Intent localBroadcast = new Intent();
                localBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);


                // currentPlaylist is replaced only on a successful load, before the LOADED
                // broadcast goes out, so receivers can read it through getCurrentPlaylist.
                currentPlaylist = newPlaylist;
                localBroadcast.putExtra(EXTRA_FILENAME, filename);

                localBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                broadcastManager.sendBroadcast(localBroadcast);
            }
        } else if (ACTION_EXPAND.equals(intentAction)) {
            setStatus(ManagerStatus.EXPANDING);

            Playlist newPlaylist = null;

            // The static field is copied once, so that the whole expansion works on the same
            // playlist even if another request replaces currentPlaylist.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                // There is no current playlist to expand.
                setStatus(ManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;

            // Each resource id defaults to 0 when absent, and getStringArray throws
            // Resources.NotFoundException for an id of 0. Callers must supply all four ids.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both a filename that is not empty and the save flag. A null filename
            // still passes this test, but savePlaylist rejects it and broadcasts ERROR_SAVING.
            final boolean save = !"".equals(saveToFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Only the cancelled flag is checked here, before the expander exists. Expander
            // cancellation is checked after the expansion, below.
            if (cancelled) {
                newPlaylist = null;

                setStatus(ManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {

                final Resources resources = getResources();
                if (resources == null) {
                    newPlaylist = null;
                } else {
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (expander != null) {
                        // The expansion may take some time, which is why it runs in an IntentService.
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);

                        // Carry the properties of the current playlist over to the new one.
                        expander.description = playlist.description;
                        expander.version = playlist.version;
                        expander.category = playlist.category;
                        expander.lastModified = playlist.lastModified;

                        // The four arrays are passed side by side; the expander decides how
                        // entries at the same index are matched.
                        newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            } else {
                newPlaylist = null;
            }

            // Cancellation during expansion takes priority over a built playlist, so a cancelled
            // result never replaces currentPlaylist.
            if (expander != null && expander.isCancelled()) {
                setStatus(ManagerStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                setStatus(ManagerStatus.EXPANDED);

                // AudioService is told about the playlist that was expanded, not the new one, and
                // this happens before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);

                if (newPlaylist != null) {
                    Intent localBroadcast = new Intent();
                    localBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;

                    localBroadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(localBroadcast);
                }

                // Saving happens only after currentPlaylist has been replaced and
                // PLAYLIST_EXPANDED has been broadcast, so the saved playlist is the expanded one.
                if (save) {
                    savePlaylist(newPlaylist, saveToFilename);
                }
            } else { // newPlaylist == null
                setStatus(ManagerStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(intentAction)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING if there is no current playlist
            // or no filename.
            setStatus(ManagerStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio542026_PlaylistManager.getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(intentAction)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Loads a playlist from the internal file storage.
     * @param filename  the name of the file from which the playlist is loaded
     * @param maxAge    the maximum age in milliseconds; a value of 0 or less accepts any age
     * @return  the loaded playlist, or {@code null} if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        final Playlist playlist;

        storage = new Playlist.PlaylistFileStore();

        if (storage != null) {
            try {
                // The time is taken before the file is opened, so the time spent opening does not
                // count toward the file's age.
                final long time = System.currentTimeMillis();
                storage.open(this, filename);
                // A store that was cancelled while opening yields null without any status change
                // here; onHandleIntent reports the cancellation afterwards. A failed store is a
                // load error.
                if (!storage.isCancelled()
                        && !storage.isFailed()) {
                    final long age = time - storage.lastModified;
                    // A maxAge of 0 or less accepts any age, which is how createLoadIntent forces
                    // a load. A negative age means the file's timestamp is later than now, and is
                    // treated as stale just like an old file. For example, with maxAge of one day
                    // (86,400,000 ms), a file written 90,000,000 ms ago is stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Too old.
                        setStatus(ManagerStatus.STALE);
                        return null;
                    }
                } else {
                    if (storage.isFailed()) {
                        setStatus(ManagerStatus.ERROR_LOADING);
                    }
                    return null;
                }

                playlist = storage.readPlaylist(this);
                setStatus(ManagerStatus.FRESH);

                // AudioService is notified from the worker thread, before currentPlaylist is
                // replaced and before PLAYLIST_LOADED is broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(ManagerStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ManagerStatus.ERROR_LOADING);
                return null;
            }
        } else {
            return null;
        }

        return playlist;
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so that the write in progress is not marked as
        // cancelled.
        if (status != ManagerStatus.SAVING) {
            if (storage != null) {
                if (storage.isLoading() || storage.isSaving()) {
                    // Mark the running file operation as cancelled.
                    storage.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
