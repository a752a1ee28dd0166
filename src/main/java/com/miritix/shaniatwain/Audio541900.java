package com.miritix.shaniatwain;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The radio screen: the tracks of its playlist, without music controls. A tap plays a track; a
 * row's context menu offers track info (stream statistics for the live stream, tags for a file)
 * and the player's items for the row.
 */
public class Audio541900 extends AndromoActivity
		implements AudioListItemAdapter.OnTrackClickListener, AudioListItemAdapter.OnTrackContextMenuListener {
	/**
	 * Loading, expanding and saving must all name this file.
	 */
	private static final String PLAYLIST_FILENAME = "Audio541900_playlist.json";
	/**
	 * Manager actions and broadcasts are this prefix plus a name; the filters in onStart use the
	 * same strings.
	 */
	private static final String MANAGER = "com.miritix.shaniatwain.Audio541900.PlaylistManager.";
	private static final String EXTRA = "com.miritix.shaniatwain.PlaylistManager.extra.";

	/**
	 * Holds no state, so one instance serves every screen.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private final PlayerConnection playerConnection = new PlayerConnection();
	/**
	 * Set from bindService's result in onStart, so onStop unbinds only after a successful bind.
	 */
	private boolean serviceBound;
	private AudioService audioService;

	private RecyclerView recyclerView;
	private Playlist playlist;

	// Track info: the fetch under way and what dialog 2 shows
	private View trackInfoView;
	private AudioItem pendingItem;
	private MetadataTask<?, ?> pendingTask;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The live stream whose statistics could not be read; it is not queried again. */
	volatile String lastBadUrl;

	private final class PlayerConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// audioService stays set after a disconnect; playTrack checks only for null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	}

	/** The playlist the manager loaded or expanded becomes the list; one it could not load is built. */
	private final class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other broadcast it gets (LOADED or EXPANDED) means the manager's current
			// playlist is ready.
			if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				playlist = Audio541900_PlaylistManager.getCurrentPlaylist();
				((AudioListItemAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
	}

	/** The rows show the player's state, which it writes into the playlist it plays. */
	private final class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast does not say which row changed, so every row is rebound.
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio541900_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Up is shown only under a material theme.
		return themeHelper.usesTheme(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** The toolbar keeps the theme's colours; there are no music controls to match to them. */
	@Override
	protected void onToolbarSwatchReady(int windowColor, int bodyColor) {
	}

	/** The shared layout; its music_controls stub is left uninflated. */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The network check before a track-info fetch must not wait for the cache service to start.
		NetworkChecker.init(this);
		setToolbarTitle(R.string.Audio541900_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		AudioListItemAdapter adapter = new AudioListItemAdapter(this, this, this, null, R.layout.audio_list_row_audio541900);
		// This screen has no download cache, so the adapter leaves out its cache menu items.
		adapter.cacheItemsHandled = false;
		recyclerView.setAdapter(adapter);

		// A saved playlist up to a day old is shown; otherwise the manager reports it not loaded.
		Intent intent = new Intent(MANAGER + "action.LOAD", null, this, Audio541900_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
		// The saved playlist's age limit; DEFAULT_MAX_PLAYLIST_AGE_MILLISECS sets how old it may
		// be.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", Audio541900_PlaylistManager.DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying the name and owner; it adds the track
	 * arrays, broadcasts PLAYLIST_EXPANDED and saves the result.
	 */
	private void expandPlaylist() {
		// The seed is set as the manager's current playlist before EXPAND, because the manager
		// expands that slot.
		Playlist.Builder seed = new Playlist.Builder(this);
		seed.name = "Audio541900/playlist_1";
		seed.source = Playlist.Source.AUTOMATIC;
		seed.ownerClassName = getClass().getName();
		Audio541900_PlaylistManager.setCurrentPlaylist(seed.build());

		Intent intent = new Intent(MANAGER + "action.EXPAND", null, this, Audio541900_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio541900_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio541900_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio541900_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio541900_track_types);
		intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
		// Saving after expanding lets the next LOAD find the playlist instead of reporting it not
		// loaded.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service when it is not running.
		serviceBound = bindService(new Intent("com.miritix.shaniatwain.audio.action.START", null, this, AudioService.class),
				playerConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
		// A broadcast without categories still matches; the filter's extra category only widens
		// what it accepts.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new PlaylistManagerReceiver();
		localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);

		filter = new IntentFilter("com.miritix.shaniatwain.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new AudioServiceReceiver();
		localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
	}

	/** The playlist is saved with its current track; the manager reads it from its static slot. */
	@Override
	public void onStop() {
		super.onStop();
		// playlist stays null until the manager has reported one, and then there is nothing to
		// save.
		if (playlist != null) {
			Audio541900_PlaylistManager.setCurrentPlaylist(playlist);
			Intent intent = new Intent(MANAGER + "action.SAVE", null, this, Audio541900_PlaylistManager.class);
			intent.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
			startService(intent);
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
		}
		// These are the same instances registered in onStart; each onStart registers new ones.
		localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
		localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	}

	@Override
	public void onTrackClick(int listIndex) {
		playTrack(listIndex);
	}

	/**
	 * Hands the playlist to the player, which plays the row, or resumes it when it is the track
	 * paused there.
	 */
	private void playTrack(int listIndex) {
		// Before the service connects, a tap does nothing.
		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		// A user's choice starts with no retries counted and without automatic resuming.
		audioService.retryCount = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getActionPlay(), null, this, AudioService.class);
		intent.putExtra("com.miritix.shaniatwain.extra.TRACK_INDEX", listIndex);
		startService(intent);
	}

	/**
	 * Group 6 is track info; the adapter then adds the row's player items (groups 14-17), and not
	 * its download cache items (11-13, 18, 19): this screen binds no download cache. The item id
	 * is the row.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
		// listIndex is the row's position in the playlist.
		menu.setHeaderTitle(playlist.getItem(listIndex).title);
		// The item id carries the row, so onContextItemSelected knows which track was chosen.
		menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listIndex = item.getItemId();
		switch (item.getGroupId()) {
			case 6:
				pendingItem = playlist.getItem(listIndex);
				// pendingItem must be set first: dialog 3's onPrepareDialog starts the fetch for
				// it.
				showDialog(3);
				return true;
			case 14: // play
			case 15: // resume
				playTrack(listIndex);
				return true;
			case 16: // pause
			case 17: // stop
				if (audioService != null) {
					// Groups 16 and 17 share one path; only the action differs.
					String action = item.getGroupId() == 16 ? audioService.getActionPause() : audioService.getActionStop();
					startService(new Intent(action, null, this, AudioService.class));
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/** Dialog 2 shows the track info; dialog 3 waits for it and cancels the fetch when cancelled. */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Kept so refreshTrackInfoViews and prepareTrackInfo can reach the dialog's views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
						.setOnCancelListener(dialog -> showingTrackInfo = false)
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait cancels the task and forgets the item, so a late result has
				// no pending task to clear.
				progressDialog.setOnCancelListener(dialog -> {
					if (pendingTask != null) {
						pendingTask.cancel(true);
					}
					resetTrackInfo();
					// Removed rather than kept, so dialog 3 is built afresh the next time.
					removeDialog(3);
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog, so each showing of 2 refills the fields and
		// each showing of 3 starts a new fetch.
		if (id == 2) {
			refreshTrackInfoViews();
		} else if (id == 3) {
			fetchTrackInfo(pendingItem);
		}
	}

	/**
	 * Starts reading the item's info: a live stream's statistics from its server (unless that
	 * stream failed before), a remote file's tags from the web, an asset's tags from the app. Web
	 * reads need a connected network.
	 */
	private void fetchTrackInfo(AudioItem item) {
		// A stream that failed before is not queried again; its dialog shows only the item's title
		// and description.
		if (item.type.isLiveStream() && item.url.equals(lastBadUrl)) {
			showTrackInfo(item, TrackResult.empty());
		} else if (!item.isAsset() && !NetworkChecker.isConnected()) {
			handler.post(new TrackInfoErrorToast(this));
		} else if (item.type.isLiveStream()) {
			ShoutcastInfoTask task = new ShoutcastInfoTask(new TrackResultListener(this, item));
			pendingTask = task;
			task.execute(item.url);
		} else if (item.isAsset()) {
			String folder = playlist.folder;
			// An asset sits in the playlist's folder when it has one: folder "music" and url
			// "a.mp3" give "music/a.mp3"; a null or empty folder leaves "a.mp3".
			String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
			try {
				AssetMetadataTask task = new AssetMetadataTask(new TrackInfoCallback(this, item));
				task.execute(getAssets().openFd(path));
				// Set only once openFd has succeeded; on IOException there is no task to cancel.
				pendingTask = task;
			} catch (IOException e) {
				// The asset could not be opened, so the dialog shows only the item's own title and
				// description.
				handler.post(new TrackInfoFallback(this, item));
			}
		} else {
			RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoCallback(this, item));
			pendingTask = task;
			task.execute(item.url);
		}
	}

	/**
	 * Shows a live stream's info: the stream's title under the item's, and its statistics unless
	 * the result is empty. Called on the main thread; the dialogs change in a later message.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		handler.post(() -> {
			removeDialog(3);
			resetTrackInfo();
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
			if (result != TrackResult.empty()) {
				if (result.getStreamTitle().length() > 0) {
					trackInfoTitle = item.title + "\n\n" + result.getStreamTitle();
				}
				// Status 0 reads as offline; any other value reads as online.
				trackInfoShoutcast = getString(result.status != 0
						? R.string.metadata_status_online : R.string.metadata_status_offline)
						+ "\n" + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
						+ "\n" + getString(R.string.metadata_peak_listeners, result.peakListeners)
						+ "\n" + getString(R.string.metadata_max_listeners, result.maxListeners)
						+ "\n" + getString(R.string.metadata_bitrate, result.bitrate);
			}
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			prepareTrackInfo();
			showingTrackInfo = true;
			showDialog(2);
		});
	}

	/** The fetch is over: there is no task to cancel and no item waiting. */
	void resetTrackInfo() {
		// Called by every result path and by cancelling, so a later cancel does not cancel a
		// finished task.
		pendingTask = null;
		pendingItem = null;
	}

	/** Dialog 2 opens at its top. */
	void prepareTrackInfo() {
		if (trackInfoView != null) {
			trackInfoView.scrollTo(0, 0);
		}
	}

	/** Fills dialog 2 from the track-info fields; an empty field's heading, line and text are hidden. */
	void refreshTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
		showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
	}

	private void showField(int headingId, int lineId, int textId, String value) {
		// Null and "" both hide the field.
		int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		text.setText(value);
		text.setVisibility(visibility);
	}

	/**
	 * Passes a live stream's statistics to the screen, and records the stream when it failed with
	 * code -1 or -3.
	 */
	private static final class TrackResultListener implements TrackListener {
		final Audio541900 audio;
		final AudioItem item;

		TrackResultListener(Audio541900 audio, AudioItem audioitem) {
			this.audio = audio;
			item = audioitem;
		}

		@Override
		public final void onResult(TrackResult result) {
			audio.showTrackInfo(item, result);
		}

		@Override
		public final void onError(String streamUrl, int code) {
			// The URL is recorded only for error codes -1 and -3; any other code is ignored.
			if(code == -3 || code == -1)
				audio.lastBadUrl = streamUrl;
		}
	}

	/**
	 * Shows a file's tags, from an asset or from the web, in dialog 2.
	 */
	private static final class TrackInfoCallback implements TrackInfoListener {
		final Audio541900 audio;
		final AudioItem item;

		TrackInfoCallback(Audio541900 audio, AudioItem audioItem) {
			this.audio = audio;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
			audio.removeDialog(3);
			audio.resetTrackInfo();
			audio.trackInfoTitle = item.title;
			// With no track info, the fields become empty strings instead of null, so the views show
			// blanks. The title and description always come from the item.
			if(info != null) {
				audio.trackInfoArtist = info.artist;
				audio.trackInfoAlbum = info.album;
				audio.trackInfoYear = info.year;
			} else {
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			// The shoutcast field is always cleared, because this path has no stream metadata.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			// Here prepareTrackInfo runs after the fields are filled; in the Runnable for the same
			// item it runs before them.
			audio.prepareTrackInfo();
			audio.showDialog(2);
		}
	}

	/**
	 * Runs when the asset cannot be opened.
	 */
	private static final class TrackInfoFallback implements Runnable {
		final Audio541900 audio;
		final AudioItem item;

		TrackInfoFallback(Audio541900 audio, AudioItem audioitem) {
			this.audio = audio;
			item = audioitem;
		}

		@Override
		public final void run() {
			// This shows the same dialog as the track-info listener, but with only the item's title
			// and description and every other field empty.
			audio.removeDialog(3);
			audio.resetTrackInfo();
			// Scrolls dialog 2's view to the top; it does not depend on the fields set below.
			audio.prepareTrackInfo();
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	/**
	 * Runs when a web read is needed and no network is connected.
	 */
	private static final class TrackInfoErrorToast implements Runnable {
		final Audio541900 audio;

		TrackInfoErrorToast(Audio541900 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			// The dialog is closed first, so the toast is the only feedback when track info cannot be
			// fetched.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
