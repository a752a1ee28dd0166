/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a fuller playlist from four string-array resources, and SAVE writes
 * a playlist to a file. The static currentPlaylist links these steps, because a successful load or
 * expansion stores its result there and EXPAND and SAVE start from it, so a load or
 * setCurrentPlaylist must come first. Each status change goes through setStatus, which also
 * persists it for the static query helpers. CANCEL is acted on in onStartCommand on the main
 * thread, while the worker may still be busy.
 */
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
 * Loads, expands and saves playlists in the background.
 * <p>
 * Work is requested with intents whose actions are LOAD, EXPAND and SAVE; CANCEL stops the
 * running work. Results are sent as local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
 * PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR), and the current status is stored in shared
 * preferences so that it can be read with {@link #readStatus(ContextWrapper)}.
 */
public class Audio541900_PlaylistManager extends IntentService {
	
	/**
	 * Last status set by setStatus; error broadcasts copy it into EXTRA_STATUS, and onDestroy
	 * reads it on the main thread.
	 */
	private volatile ManagerStatus status = ManagerStatus.UNKNOWN;
	/**
	 * Shared by all instances; replaced by each successful load or expansion and read at the start
	 * of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced for each load and save; volatile so that onStartCommand and onDestroy, on the main
	 * thread, mark the store the worker is using.
	 */
	private volatile Playlist.PlaylistFileStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared, so it affects each later LOAD or EXPAND
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; result broadcasts go through it, so they stay inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public static final String EXTRA_FILENAME = "com.miritix.shaniatwain.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.miritix.shaniatwain.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.miritix.shaniatwain.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.miritix.shaniatwain.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.miritix.shaniatwain.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.shaniatwain.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.shaniatwain.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.shaniatwain.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.shaniatwain.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 86,400,000 ms; used only when a LOAD intent lacks EXTRA_MAX_AGE_MILLISECS, so intents from
	 * createLoadIntent never get it.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;  // one day

	// Following actions are only available to this class so are built from the prefix
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Receivers must register for these exact strings; each broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
    private static final String PREFS_NAME = "com.miritix.shaniatwain.Audio541900.PlaylistManager";
    
	/**
	 * Creates a "LOAD" intent to be sent to this service.
	 * @param context
	 * @param filename name of the playlist file to load
	 * @return Intent to start the service with
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio541900_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Zero disables the age check
		return intent;
	}

    public Audio541900_PlaylistManager() {
        super("Audio541900_PlaylistManager");
    }
    

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable; the status
     * then says which, except after cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Errors collect in loadError and are written once at the end, so a cancelled open writes
		// nothing and leaves LOADING for onHandleIntent to replace.
		Playlist playlist = null;
		ManagerStatus loadError = null;
    	playlistStore = new Playlist.PlaylistFileStore();
    	if(playlistStore != null) {
	    	try {
		    	long now = System.currentTimeMillis();
		    	// now is taken before open, so time spent opening does not count toward the
		    	// playlist's age.
		    	playlistStore.open(this, filename);
		    	if(!playlistStore.isCancelled() && !playlistStore.isFailed()) {
		    		// Example with the one-day default: a file last modified 90,000,000 ms before
		    		// now exceeds 86,400,000 and is STALE; a maxAgeMillis of 0 from
		    		// createLoadIntent skips the test.
		    		long playlistAgeMillis = now - playlistStore.lastModified;
		    		// A non-positive max age disables the check; negative ages count as stale
		    		if(maxAgeMillis > 0L && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
		            	loadError = ManagerStatus.STALE;
		            } else {
		            	// An IOException from readPlaylist skips FRESH and is recorded below as
		            	// ERROR_LOADING.
		            	playlist = playlistStore.readPlaylist(this);
		            	setStatus(ManagerStatus.FRESH);
		    			// AudioService hears of the playlist here, before the caller's
		    			// cancellation check and the PLAYLIST_LOADED broadcast.
		    			AudioService.onPlaylistLoaded(playlist);
		    		}
		    	} else if(playlistStore.isFailed()) {
		    		// A cancelled open sets no error, so the caller's cancellation check decides
		    		// the outcome.
		    		loadError = ManagerStatus.ERROR_LOADING;
		    	}
	    	} catch (FileNotFoundException fnfe) {
	        	loadError = ManagerStatus.NOT_FOUND;
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        	loadError = ManagerStatus.ERROR_LOADING;
	        }
	    	if(loadError != null) {
	    		setStatus(loadError);
	    	}
    	}
		return playlist;
    }
    
    // Reads the last status stored in the shared preferences
    static ManagerStatus readStatus(ContextWrapper context) {
    	// Returns UNKNOWN when no status was ever stored; static so activities can poll progress
    	// through any ContextWrapper.
    	ManagerStatus status = ManagerStatus.UNKNOWN;
        // The status is shared across service instances through this file.
        SharedPreferences myPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(myPreferences != null) {
        	if(myPreferences.contains("STATUS")) {
        		status = ManagerStatus.valueOf(myPreferences.getString("STATUS", ManagerStatus.UNKNOWN.name()));
        	}
        }
        return status;
    }

	public static String getActionPrefix() {
		return "com.miritix.shaniatwain.Audio541900.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
    private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
		// broadcast.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(ManagerStatus.SAVING);
			// Kept in the field so a CANCEL can mark it; onDestroy leaves it alone while the
			// status is SAVING.
			playlistStore = new Playlist.PlaylistFileStore(playlist);
	    	if(playlistStore == null) {
	    		return;
	    	}
	    	try {
				playlistStore.save(this, filename);
				setStatus(ManagerStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
	            ioe.printStackTrace();
	    	}
    	}
		setStatus(ManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

	private void setStatus(ManagerStatus newStatus) {
		// Every status change in this class passes here, so the stored preference tracks the
		// field.
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void saveStatus(String key, ManagerStatus value) {
        // commit finishes the disk write before returning; it runs on the worker thread, where
        // every setStatus call in this class happens.
        SharedPreferences myPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(myPreferences != null) {
            SharedPreferences.Editor prefEditor = myPreferences.edit();
            if(prefEditor != null) {
		    	prefEditor.putString(key, value.name());
		    	prefEditor.commit();
		    }
		 }
    }
    
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS reports the current status, so each caller here sets the error status
		// first; filename and playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    static Playlist getCurrentPlaylist(){
    	return currentPlaylist;
    }
    
	static boolean isExpanding(ContextWrapper context){
		// These checks read the persisted status, not the field, so they work without a running
		// service instance.
		return (readStatus(context) == ManagerStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		ManagerStatus status = readStatus(context);
		return (status == ManagerStatus.LOADING || status == ManagerStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		ManagerStatus status = readStatus(context);
		return (status == ManagerStatus.SAVING || status == ManagerStatus.EXPANDING);
	}
    
	@Override
    public void onCreate() {
        super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
	@Override
    public void onDestroy() {
    	// While the status is SAVING a running save is left to finish; otherwise a store still
    	// loading or saving is marked cancelled.
    	if(status != ManagerStatus.SAVING){
	    	if(playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())){
	    		playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
	    	}
    	}
    	if(expander != null && (expander.isRunning() || expander.isPending())){
    		expander.cancel();
    	}
        super.onDestroy();
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so these handlers never overlap within
        // one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(ManagerStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
        		if(filename == null || "".equals(filename)){
            		setStatus(ManagerStatus.ERROR_LOADING);
    				broadcastError(filename, null);
        		} else {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
		            // Cancellation wins even if a playlist was read: it is then not stored as
		            // current, and only a CANCELLED_LOADING error broadcast goes out.
		            if(cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
		               (expander != null && expander.isCancelled())){
		            	setStatus(ManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
		            } else {
			            if(playlist != null) {  
			            	handleLoadResult(playlist, filename);
			            } else {
	            			handleLoadError(playlist, filename);
			            }	
		            }
        		}
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(ManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;  // The current, not yet expanded playlist
        		if(playlist != null){
	        		String playlistId = playlist.id;
	                // All four ids must name string-array resources; the default 0 names none, and
	                // getStringArray throws Resources.NotFoundException for an unknown id.
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// Saving needs the flag and a non-empty filename; a missing filename gives
	        		// null, which passes this test but is then rejected by savePlaylist as
	        		// ERROR_SAVING.
	        		boolean saveAfterExpanding = !"".equals(filename) &&
	        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		Playlist expandedPlaylist = null;
		            // A CANCEL that arrived earlier stops the expansion before any expander is
		            // made.
		            if(cancelled){
		            	setStatus(ManagerStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				return;
		            } else {
			        	Resources resources = this.getResources();
			        	if(resources != null) {
				    		// Stored in the field before the slow work so a CANCEL on the main
				    		// thread can cancel it.
				    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				    		if(expander != null) {
					    		String[] files = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
					    		String[] descriptions = resources.getStringArray(descriptionsResId);
					    		String[] trackTypes = resources.getStringArray(trackTypesResId);
					    		expander.timestamp = playlist.timestamp;
					    		expander.sourceUrl = playlist.sourceUrl;
					    		expander.sourceType = playlist.sourceType;
					    		expander.version = playlist.version;
					    		
		            			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
				    		}
			        	}
		            }
		            // A cancelled expander wins over a built result, which is then neither stored
		            // nor saved.
		            if(expander != null && expander.isCancelled()){
		            	setStatus(ManagerStatus.CANCELLED_EXPANDING);
		            	broadcastError(null, playlistId);
		            } else if(expandedPlaylist != null) {
		            	// When a save follows, the status moves from EXPANDED, set by
		            	// handleExpandResult, to SAVING and then SAVED or ERROR_SAVING.
		            	handleExpandResult(playlist, expandedPlaylist);
			            if(saveAfterExpanding){
			            	savePlaylist(expandedPlaylist, filename);
			            }
		            } else {
		            	// Reached when no expanded playlist was built.
		            	handleExpandError(playlist, null);
		            }
	            } else {
            		// Reached when there is no current playlist; the error broadcast carries
            		// neither filename nor playlist id.
            		setStatus(ManagerStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
                Playlist playlist = currentPlaylist;
        		String filename = intent.getStringExtra(EXTRA_FILENAME); // The filename to save the playlist to
        		setStatus(ManagerStatus.SAVING);
        		savePlaylist(playlist, filename);  // Updates the status
            } else if (ACTION_CANCEL.equals(action)) {
            	// Handled in onStartCommand
            }
        }
    }
	
	// Cancellation is handled here, before the intent is queued for onHandleIntent
    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
	        final String action = intent.getAction();
	    	// On the main thread, so a CANCEL takes effect while onHandleIntent is still busy
	    	// instead of waiting behind it in the queue.
	    	if(ACTION_CANCEL.equals(action)){
	    		cancelled = true;
				if(playlistStore != null){
		            playlistStore.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;
				}
				if(expander != null){
		            expander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy and its
				// own cancellation checks.
				stopSelf();
	    	}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void handleLoadResult(Playlist playlist, String filename) {
        Intent broadcastIntent = null;
        if (playlist != null) {
            broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getCurrentPlaylist get this playlist.
            Audio541900_PlaylistManager.currentPlaylist = playlist;
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void handleLoadError(Playlist playlist, String filename) {
        Intent broadcastIntent = null;
        if (playlist == null) {
            broadcastIntent = new Intent();
        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		// Carries the reason loadPlaylist left, such as STALE or NOT_FOUND, so receivers can
    		// tell them apart.
    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void handleExpandResult(Playlist sourcePlaylist, Playlist playlist) {
    	setStatus(ManagerStatus.EXPANDED);
        // AudioService gets the source playlist, not the expanded one, before currentPlaylist is
        // replaced.
        AudioService.onPlaylistExpanded(sourcePlaylist);
        Intent broadcastIntent = null;
        if (playlist != null) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio541900_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    private void handleExpandError(Playlist playlist, String filename) {
   		setStatus(ManagerStatus.ERROR_EXPANDING);
   		// Its only caller passes a null filename, so the broadcast carries the status and the
   		// source playlist's id.
   		String playlistId = null;
   		if(playlist != null) {
   			playlistId = playlist.id;
   		}
   		broadcastError(filename, playlistId);
   }
        
}
