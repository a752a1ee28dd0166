package com.miritix.shaniatwain;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screens bind to it (action START) to call it directly and
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports its state, the
 * now-playing text, seeks, track changes and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	/**
	 * The player's state; its names travel in the STATE extra of STATE_CHANGED broadcasts.
	 */
	public enum PlaybackState {
		Preparing,
		Stopped,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.miritix.shaniatwain.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	/** Retries of a failed stream before its error is reported. */
	private static final int MAX_RETRIES = 3;

	/** The running service, which the playlist managers' notifications reach. */
	private static volatile AudioService running;

	/**
	 * Retries of a failed stream so far; the screens reset it before each request of their own.
	 */
	public int retryCount;

	/**
	 * Runs on the main thread; work arriving from other threads is posted here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private AudioManager audioManager;
	private MediaPlayer player;
	private Playlist playlist;
	/** The item the player holds, which need not be the playlist's current one. */
	private AudioItem currentItem;
	private boolean streaming;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private boolean autoResume;
	private int playerType;
	/** A PLAY request waiting for its playlist to be loaded; null when there is none. */
	private Intent pendingPlay;
	/** The download cache: each track's resume position and downloaded copy. */
	private AudioCacheService cache;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	/** Hears the playlist manager report that the playlist a PLAY request waits for did not load. */
	private final BroadcastReceiver loadFailureReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			giveUpPendingPlay();
		}
	};

	/**
	 * Called by the playlist managers on their worker thread when a playlist was read fresh from
	 * its file; a PLAY request waiting for that playlist plays its track now.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = running;
		if (service != null) {
			// The managers call from a worker thread, so the change is posted to the main thread,
			// where every other change to the service's state happens.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.playlistLoaded(loaded);
				}
			});
		}
	}

	/**
	 * Called by the playlist managers with the playlist from before an expansion. Nothing is
	 * needed here: the screens hand the expanded playlist to the service themselves, carrying the
	 * current track over, and a waiting PLAY request waits for a load, not an expansion.
	 */
	static void onPlaylistExpanded(Playlist unexpanded) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Set before anything can load a playlist, so onPlaylistLoaded reaches this instance;
		// onDestroy clears it first.
		running = this;
		// Bound for the service's whole life. Until it connects, cache is null, so no positions
		// are kept and downloaded copies are not used.
		bindService(new Intent("com.miritix.shaniatwain.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			// The position is read before stop() releases the player, after which it can no longer
			// be read.
			if (isPrepared()) {
				keepPosition(player.getCurrentPosition());
			}
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			startOrStop(playlist != null && playlist.previous());
		} else if (ACTION_NEXT.equals(action)) {
			startOrStop(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL));
		}
		// The service is not restarted after its process is killed, so it never gets a null intent
		// here.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		running = null;
		stop();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Plays the TRACK_INDEX row of the playlist named by PLAYLIST_ID, or of the held playlist when
	 * the request names none. A playlist the service does not hold is loaded first with the
	 * request's PLAYLIST_LOAD_INTENT; its manager (PLAYLIST_MANAGER_PREFIX) reports the outcome.
	 */
	private void play(Intent request) {
		// A request without PLAYER_TYPE keeps the last type, which the STATE_CHANGED broadcasts
		// carry.
		playerType = request.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		String id = request.getStringExtra(EXTRA_PLAYLIST_ID);
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			// stop() drops any earlier waiting request, so the new one must be stored after it,
			// not before.
			stop();
			pendingPlay = request;
			String managerPrefix = request.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
			// Either broadcast from the manager means the playlist will not arrive. The category
			// lets broadcasts carrying CATEGORY_DEFAULT match; broadcasts with no category match
			// anyway.
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(loadFailureReceiver, filter);
			try {
				((PendingIntent) request.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
			} catch (PendingIntent.CanceledException e) {
				// A load intent that was cancelled is reported at once, just as a failed load
				// would be.
				giveUpPendingPlay();
			}
			return;
		}
		// A request that plays now replaces any waiting one.
		dropPendingPlay();
		// -1 when TRACK_INDEX is absent, which is a row that is not in the playlist.
		playRow(request.getIntExtra(EXTRA_TRACK_INDEX, -1));
	}

	private void playlistLoaded(Playlist loaded) {
		// Only the playlist the waiting request named is taken. PLAYLIST_ID is never null here,
		// because only requests that carry it wait.
		if (pendingPlay != null && pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID).equals(loaded.id)) {
			// Read before dropPendingPlay clears the request.
			int index = pendingPlay.getIntExtra(EXTRA_TRACK_INDEX, -1);
			dropPendingPlay();
			setPlaylist(loaded);
			playRow(index);
		}
	}

	private void giveUpPendingPlay() {
		// Only called while a request waits, because the receiver is unregistered whenever
		// pendingPlay is cleared.
		String title = pendingPlay.getStringExtra(EXTRA_TITLE);
		dropPendingPlay();
		broadcastError(title != null ? title : "");
	}

	private void dropPendingPlay() {
		pendingPlay = null;
		// Unregistering a receiver that is not registered does nothing in LocalBroadcastManager,
		// so stop() can call this at any time.
		broadcaster.unregisterReceiver(loadFailureReceiver);
	}

	/**
	 * Plays a row of the held playlist. The track the player already holds resumes rather than
	 * starting over; a row that is not in the playlist starts the play order from its beginning.
	 */
	private void playRow(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// Only a prepared player holding the same track resumes. A track that is still preparing
		// starts over.
		if (item != null && item.isSameTrack(currentItem) && isPrepared()) {
			resume();
		} else {
			// For a row that is not in the playlist, next(MANUAL) chooses the track; if it finds
			// none, playback stops.
			startOrStop(item != null || playlist.next(Playlist.AdvanceReason.MANUAL));
		}
	}

	/**
	 * Starts the playlist's current track from its beginning, or stops when there is nothing to
	 * play.
	 */
	private void startOrStop(boolean hasTrack) {
		if (hasTrack) {
			startTrack(playlist.getCurrentItem());
		} else {
			stop();
		}
	}

	/** Plays the item from its beginning with a new player. */
	private void startTrack(AudioItem item) {
		// The old player is released first, so only one player ever exists. No Stopped state is
		// broadcast in between, only Preparing.
		releasePlayer();
		currentItem = item;
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setNowPlayingText(item.title);
		// Sent before Preparing, so listeners learn the new track before they see its state.
		broadcaster.sendBroadcast(broadcastIntent("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		try {
			openDataSource(item);
			player.prepareAsync();
		} catch (IOException e) {
			// openDataSource has already set streaming, so a stream that fails to open is retried
			// like one that fails while playing.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/**
	 * Points the player at the item: an asset is opened from the app's assets, under the
	 * playlist's folder when it has one; a track with a downloaded copy plays that copy; any other
	 * item is streamed from its URL.
	 */
	private void openDataSource(AudioItem item) throws IOException {
		streaming = !item.isAsset();
		// A downloaded copy plays as a local file, so a failure with it is not retried.
		if (streaming && cache != null && cache.hasCachedFile(item.url)) {
			streaming = false;
			player.setDataSource(cache.getCachePath(item.url));
			return;
		}
		if (streaming) {
			player.setDataSource(item.url);
			return;
		}
		String folder = playlist.folder;
		// With folder "rock" and url "one.mp3" the path is "rock/one.mp3"; with no folder it is
		// the URL itself.
		String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
		AssetFileDescriptor fd = getAssets().openFd(path);
		try {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			// The player does not need the descriptor once setDataSource has returned.
			fd.close();
		}
	}

	private void resume() {
		// Only a paused player resumes; in any other state this does nothing.
		if (state == PlaybackState.Paused) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			// Kept on pause, so the track resumes from here even after its player is released.
			keepPosition(player.getCurrentPosition());
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// Also drops a waiting PLAY request, so a later load does not start it.
		dropPendingPlay();
		releasePlayer();
		currentItem = null;
		streaming = false;
		audioManager.abandonAudioFocus(this);
		setNowPlayingText("");
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/** A track starts where it was last paused or stopped. */
	@Override
	public void onPrepared(MediaPlayer mp) {
		// startTrack sets currentItem before prepareAsync, so this is the item that was prepared.
		// A position of 0 starts from the beginning.
		int position = cache != null ? cache.getCacheItem(currentItem.url).position : 0;
		if (position > 0 && !currentItem.type.isLiveStream()) {
			mp.seekTo(position);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist moves on by its repeat and shuffle modes. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// A finished track is reset to 0, so it plays from its start next time.
		keepPosition(0);
		startOrStop(playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
	}

	/**
	 * A failed stream is tried again up to {@link #MAX_RETRIES} times; any other failure, or the
	 * last one, stops the player and is broadcast.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// retryCount is never reset here. With MAX_RETRIES at 3, a stream gets four attempts in
		// all before its error is broadcast.
		if (streaming && retryCount < MAX_RETRIES) {
			retryCount++;
			startTrack(currentItem);
		} else {
			// The title is read before stop() clears currentItem.
			String title = currentItem.title;
			stop();
			broadcastError(title);
		}
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	/**
	 * A transient loss of audio focus pauses the player and, when it was playing, resumes it when
	 * the focus comes back, unless auto-resume was turned off meanwhile; a lasting loss pauses it.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (autoResume) {
				autoResume = false;
				resume();
			}
		} else {
			// Worked out before pause() changes the state. Only a transient loss while playing
			// sets up a later resume.
			autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS && isPlaying();
			pause();
		}
	}

	/** Keeps where the held track resumes in the download cache; a live stream has no position. */
	private void keepPosition(int position) {
		// Only called while an item is held, so currentItem is not null here.
		if (cache != null && !currentItem.type.isLiveStream()) {
			cache.setPosition(currentItem.url, position);
		}
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** Seeks the prepared track to the position in ms. */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			broadcaster.sendBroadcast(broadcastIntent("POSITION_CHANGED")
					.putExtra(PREFIX + "extra.SEEK_POSITION", position));
		}
	}

	/** The position in the track in ms, or -1 when no track is prepared. */
	public int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in ms, or -1 when no track is prepared. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the track is played from the network rather than from the app. */
	public boolean isStreaming() {
		return streaming;
	}

	public PlaybackState getState() {
		return state;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The item the player holds, or null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Hands the service the playlist to play from; the playlist takes the service's state, which
	 * the screens render its rows from.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// The new playlist takes the current state at once, so its rows show it. The previous
			// playlist keeps its last state.
			playlist.state = state;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getActionPlay() {
		return ACTION_PLAY;
	}

	public String getActionPause() {
		return ACTION_PAUSE;
	}

	public String getActionStop() {
		return ACTION_STOP;
	}

	public String getActionPrevious() {
		return ACTION_PREVIOUS;
	}

	public String getActionNext() {
		return ACTION_NEXT;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		broadcaster.sendBroadcast(broadcastIntent("STATE_CHANGED")
				.putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcaster.sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
	}

	private void broadcastError(String title) {
		broadcaster.sendBroadcast(broadcastIntent("ERROR")
				.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
	}

	private static Intent broadcastIntent(String name) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
