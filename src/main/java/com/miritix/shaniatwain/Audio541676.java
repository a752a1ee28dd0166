/*
 * An Android activity that lists a fixed set of audio tracks with play, pause, previous, next,
 * shuffle and repeat controls and a seek bar. Playback goes through a bound AudioService and
 * caching through a bound AudioCacheService. The shared playlist field is built from resource
 * arrays in onCreate, or, when expandable, loaded or expanded by Audio541676_PlaylistManager,
 * whose results arrive as local broadcasts. The same playlist object is handed to the service,
 * replaced by the service's matching copy, and read by the list adapter and the background cache
 * sync task. onStart binds both services and registers three receivers, and onStop undoes each of
 * these. Track context menus lead to ringtone setting after permission steps, track info dialogs
 * and sharing.
 */
package com.miritix.shaniatwain;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * One instance takes three roles: button click listener, row tap listener and row context-menu
 * builder for AudioListItemAdapter, so all list and control input ends in the methods below.
 */
public class Audio541676 extends AndromoActivity
		implements View.OnClickListener, AudioListItemAdapter.OnTrackClickListener,
		AudioListItemAdapter.OnTrackContextMenuListener
{
	private static boolean enabled = true;

	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	/**
	 * Starts as -1 and is resolved once in onCreate through AppInfo.getAppNameId. The share paths
	 * use it to build the fallback "listening to" text when a track yields nothing to share.
	 */
	int appNameId = -1;
	private int toolbarColor;
	/**
	 * pendingType and pendingIndex carry a ringtone request across dialogs, the system Settings
	 * screen and the runtime permission prompt. The type is the context-menu group (1 ringtone, 2
	 * notification, 3 alarm) and the index is the list row. -1 in either field means nothing is
	 * pending, and every outcome path resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	/**
	 * These are the tints for the control icons and time texts. applyToolbarTheme replaces both at
	 * the end of onCreate and again when the toolbar swatch arrives. inactiveColor is derived from
	 * activeColor, so they differ only when the toolbar theme supplies a secondary color.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while the connection is still
	 * pending. onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the return value of bindService, so it becomes true once the bind request is accepted,
	 * before cacheConnection reports the connection.
	 */
	private boolean cacheBound;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * These flags gate which context-menu entries onCreateTrackContextMenu adds and which
	 * selections onContextItemSelected acts on. The share flags also decide whether the toolbar
	 * share action is kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	// Toggles the current time display while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows the view when blinkState is true and hides it otherwise, then
				// flips the flag, so the paused time alternates between visible and invisible.
				// stopBlinking stops the timer and forces the view back to VISIBLE, so the time is
				// never left hidden.
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	private boolean blinkState = false;

	/**
	 * Created with the no-argument constructor while the activity is constructed, so it posts to
	 * the main thread. The dialog swaps requested by metadata task callbacks go through it so that
	 * they run on the UI thread.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;
	/**
	 * True when the resource arrays describe tracks that Audio541676_PlaylistManager must expand.
	 * It decides whether the refresh action is shown, whether onStop saves the playlist and
	 * whether onRestart reloads or re-expands it. It is kept in the saved instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Read from the "AutoPlayTrack" intent extra, with -1 meaning no request. It is consumed once,
	 * either by onServiceConnected or by refreshList, whichever finds both a playlist and a
	 * service first, and is then reset to -1 so the track is not played again later.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while the track info dialog (id 2) is meant to be visible. It is cleared by the
	 * dialog's OK and cancel handlers and saved across recreation. When restored as true, onCreate
	 * forces a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	/**
	 * Set when a progress spinner was requested before the refresh menu item existed.
	 * onCreateOptionsMenu checks it and applies the spinner once the item is inflated.
	 * hideProgressIndicator clears it.
	 */
	private boolean progressPending;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	private CacheSyncTask cacheSyncTask;
	/**
	 * The trackInfo fields hold what dialog 2 displays. onPrepareDialog reads them, and they are
	 * written to and read back from the saved instance state, so the dialog can be refilled after
	 * the activity is recreated without fetching again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Holds the item whose info is being fetched, and is non-null while the progress dialog (id 3)
	 * is up. It is saved as "GettingTrackInfo", and on restore its presence forces a fresh
	 * playlist load. pendingTask is the running fetch, which dialog cancellation and onDestroy
	 * cancel.
	 */
	AudioItem pendingTrackItem;
	MetadataTask pendingTask;
	/**
	 * Records the last live-stream URL whose lookup returned no data, so a second info request for
	 * that same URL skips the network task. The callback that writes it may run on another thread,
	 * and volatile makes the write visible to the thread that reads it next. It is kept under the
	 * saved key "LastBad7Html".
	 */
	volatile String lastBadUrl;

	private CacheServiceApi cacheRequest;

	private int lastRotation = -1;

	private final ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The binder is expected to be a ServiceBinder whose serviceRef leads to the
			// AudioService. The checks that follow test audioService for null rather than assuming
			// the reference resolved.
			final ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceRef.get();
			serviceBound = true;

			// The seek bar, times, title and buttons are brought in line with the service before
			// the playlist handoff below, so the screen is correct even if no handoff happens.
			updateSeekBar();

			// If the service is currently paused (e.g. the seekBar is not updating) and
			// the user just browsed back to this activity, get the blinker going
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// Hand our playlist to an idle service, or adopt the service's copy when it matches ours
			if (playlist != null && audioService != null)
			{
				final Playlist p = audioService.getPlaylist();

				// When the service holds no tracks, this activity's playlist becomes the service's
				// playlist. The retry count is zeroed and auto-resume turned off, so the service
				// starts clean with the new list.
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(p))
				{
					// When the service already holds a matching playlist, this activity adopts the
					// service's object instead of its own. Both sides then share one instance, so
					// index and state changes the service makes show up in the adapter's rows.
					playlist = p;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					AudioListItemAdapter adapter = (AudioListItemAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(playlist);
					}
				}

				// Auto-play runs only after the service has a playlist. An explicit track index
				// takes precedence over playing the first track. Both requests are cleared so that
				// a later reconnect, for example after onStop and onStart, does not start playback
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// getShuffleMode and getRepeatMode read the preferences first, so the icons show the
			// persisted modes and not whatever the adopted service playlist carries.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only the flag is cleared here. audioService keeps its last value until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			final ServiceBinder b = (ServiceBinder)binder;
			// The current cache filename is set first and then the per-activity file
			// "Audio541676_cache.dat" is merged into it. The sync task starts only after this, so
			// it reads entries that already include the merged data.
			audioCacheService = (AudioCacheService)b.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			// After the service object is ready to use, run the merge
			audioCacheService.mergeAndDelete("Audio541676_cache.dat");

			// The task is stored so onStop can cancel it. Its activity field is assigned before
			// execute because doInBackground reads this activity's playlist and services through
			// it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio541676.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * This runnable reposts itself every 1000 ms while the service is playing, moving the seek bar
	 * and the current time text. Once playback stops or pauses, the repost stops and the chain
	 * ends. On pause the blink timer takes over the time display. updateSeekBar starts the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
			{
				return;
			}

			// A position of -1 means the service has none to report, and the time text then shows
			// "0:00".
			int pos = audioService.getPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying())
			{
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart through LocalBroadcastManager for the state, position, now-playing
	 * text, track-change and error actions. Every broadcast is ignored while the service holds
	 * some other playlist, so another screen's playback never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.miritix.shaniatwain.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.miritix.shaniatwain.extra.STATE");
				intent.getIntExtra("com.miritix.shaniatwain.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant. Enum.valueOf
				// throws for any other string and for null.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// While a track is preparing, the title comes from the service and the pause
					// button shows. Blinking stops and the position is reset to zero, so the
					// previous track's time is not left on screen.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// onStop nulls seekBar, so it is looked up again here. The title is blanked
					// unless it already shows the no-track text, which keeps that message in place
					// after a stop.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// On pause, the play button shows and the blink timer starts. The frozen
					// current time then flashes, because progressUpdater no longer reposts itself
					// once isPlaying is false.
					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
				}

				// After any state change the whole list is redrawn, so the adapter's per-row play
				// state follows the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.miritix.shaniatwain.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					final int progress = intent.getIntExtra("com.miritix.shaniatwain.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			}
			else if ("com.miritix.shaniatwain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text is replaced by the no-track string. When the service is
				// stopped and the title shows some other text, the title is blanked instead,
				// matching what the Stopped branch does.
				String st = intent.getStringExtra("com.miritix.shaniatwain.extra.NOW_PLAYING_TEXT");
				if (st == null || st.length() == 0)
				{
					st = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					st = "";
				}
				setTrackTitle(st);
			}
			else if ("com.miritix.shaniatwain.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.miritix.shaniatwain.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.miritix.shaniatwain.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.miritix.shaniatwain.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.miritix.shaniatwain.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the results of the load, expand and save requests sent to
	 * Audio541676_PlaylistManager. The new playlist itself does not travel in the intent: it is
	 * taken from the manager's static getLoadedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needToSync is computed before the playlist field is replaced, because matches
				// must compare the service's list with the playlist this screen had until now. It
				// is true when the service has no list or is playing the older version of this
				// one.
				boolean needToSync = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				// The current modes are captured before the swap and written into the loaded
				// playlist, so the user's shuffle and repeat choices win over whatever the saved
				// file stored.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio541676_PlaylistManager.getLoadedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist carries the service's current track and state into the new
					// playlist before the list is redrawn. savePlaylist then writes the result
					// back through the manager.
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save the updated playlist
					savePlaylist();

					if (needToSync)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();

					// If the service is currently paused (e.g. the seekBar is not updating) and
					// the user just browsed back to this activity, get the blinker going
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When the manager could not load the saved playlist, it is rebuilt by expanding
				// the resource arrays.
				expandPlaylist();
			}
			else if ("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as PLAYLIST_LOADED, except that there is no save here, because
				// expandPlaylist already asked the manager to save after expanding. The spinner is
				// hidden whether or not a playlist came back.
				boolean needToSync = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio541676_PlaylistManager.getLoadedPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (needToSync)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideProgressIndicator();
			}
			else if ("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.miritix.shaniatwain.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must name a ManagerStatus constant. Only ERROR_EXPANDING is
					// acted on, and it only hides the refresh spinner.
					ManagerStatus rc = ManagerStatus.valueOf(status);
					switch (rc)
					{
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;
					}
				}
			}
		}
	}

	@Override
	public void onClick(final View v)
	{
		if (v == null)
		{
			return;
		}

		final int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Pressing play always hands this playlist to the service, switching it away from
				// any other list. Playback starts at the playlist's current index, or at 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				final Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
				final int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.miritix.shaniatwain.extra.TRACK_INDEX", playlistIndex);
				intent.putExtra("com.miritix.shaniatwain.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous and next go to the service. Otherwise
			// only the local cursor moves and the rows are redrawn, so the highlighted track
			// changes without starting playback.
			if (isCurrentPlaylistPlaying())
			{
				final Intent intent = new Intent(audioService.getActionPrevious(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				final Intent intent = new Intent(audioService.getActionNext(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. Each
			// change shows its toast.
			switch (getShuffleMode())
			{
				case SEQUENTIAL:
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					break;

				case SHUFFLE:
				default:
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// A cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
			// with a toast for each step.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio541676_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation to a parent is offered only when themeHelper reports the "material" theme
		// in use.
		return themeHelper.usesTheme(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio541676_activity_title);

		// The control bar is a ViewStub filled with R.layout.music_controls. If inflation yields
		// no view, the stub is hidden so it takes no space.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id, so the later lookup of
			// R.id.music_controls in onToolbarSwatchReady still finds it.
			stub.setInflatedId(View.NO_ID);

			View stubView = stub.inflate();
			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields. updatePlayPauseButtons also looks them
		// up lazily, so the lookup here only saves a later findViewById.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: the call below dereferences it without a check,
		// and later code reads its adapter the same way.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean refreshOnline = false;
		// refreshOnline becomes true when the info dialog was showing or a fetch was running
		// before the restart. Further down, either case makes the playlist load with a max age of
		// 0.
		if (savedInstanceState != null)
		{
			refreshOnline = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = refreshOnline;

			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				refreshOnline = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		if (i != null)
		{
			// Only an explicit track index from the launching intent can trigger auto-play.
			// autoPlayFirst is forced false, so the "play first track" path stays off for this
			// launch.
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is already loading or expanding, for example because the activity was
		// recreated mid-request, no new request is sent. On a fresh start the flags are
		// recomputed, the spinner shows if an expand is running, and the eventual broadcast
		// supplies the playlist.
		if (!Audio541676_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio541676_track_types, R.array.Audio541676_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A saved playlist up to a day old is reused. When
				// track info was showing or being fetched before a restart, max age 0 forces a
				// fresh load.
				long maxAge = !showingTrackInfo && !refreshOnline ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built right away from the files, titles,
				// descriptions and types arrays. It is named "Audio541676/playlist_0", with
				// AUTOMATIC source, the current modes and this class as owner. refreshList then
				// creates the adapter.
				Playlist.Builder copyBuilder = new Playlist.Builder(this);
				copyBuilder.name = "Audio541676/playlist_0";
				Playlist.Builder trackBuilder = copyBuilder.addTracks(this, R.array.Audio541676_track_files, R.array.Audio541676_track_titles, R.array.Audio541676_track_descriptions, R.array.Audio541676_track_types);
				trackBuilder.source = Playlist.Source.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable
						= Playlist.isExpandable(this, R.array.Audio541676_track_types, R.array.Audio541676_track_files);

				needRefreshAction = playlistExpandable;
			}

			boolean expanding = Audio541676_PlaylistManager.isExpanding(this);
			if (expanding)
			{
				showProgressIndicator();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the icon color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Asks the manager to read "Audio541676_playlist.json", passing maxAge as the oldest save it
	 * may accept. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.miritix.shaniatwain.Audio541676.PlaylistManager.action.LOAD", null, this, Audio541676_PlaylistManager.class);
		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.FILENAME", "Audio541676_playlist.json");
		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share action stays on the toolbar when visible and is removed otherwise. The refresh
		// action exists only for expandable playlists.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept so showProgressIndicator and hideProgressIndicator can swap
			// its action view. A spinner requested before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// This runs each time the menu opens, so the checked shuffle and repeat entries follow
		// changes made with the on-screen buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				MenuItem modeItem = shuffleSubMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatItemId = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						repeatItemId = R.id.repeat_mode_off;
						break;
				}

				MenuItem modeItem = repeatSubMenu.findItem(repeatItemId);
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The scroll position is saved before expanding, because the list contents are
				// about to be replaced. refreshList restores the position afterwards.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The share text is chosen in order. First, when the service has a prepared track, its
			// now-playing title and, if the item is shareable, its URL. Next, the playlist's
			// current item through describeTrack. Last, "listening to" with the app name. For
			// example, title "Song" with shareable URL u becomes listening_to("Song") followed by
			// " u".
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.isShareable())
						{
							if (message.length() > 0)
							{
								message += " ";
							}
							message += currentItem.url;
						}
					}
				}
				else if (playlist != null
						&& playlist.getCurrentIndex() != -1)
				{
					AudioItem currentItem = playlist.getCurrentItem();
					message = describeTrack(currentItem);
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);

				handled = true;
			}
			break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists. Otherwise handled stays
				// false and the selection falls through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		switch (requestCode)
		{
			// Request code 50 belongs to the write-settings screen opened by
			// requestWriteSettingsPermission. On return, if writing is now allowed and a request
			// is still pending, the flow moves on to the storage permission step. If not, the
			// pending request is dropped.
			case 50:
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingIndex != -1)
					{
						requestRingtonePermission(pendingType, pendingIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
			// Request codes 1, 2 and 3 are the ringtone types passed to requestRingtonePermission,
			// which uses the type as its request code. They map to the RingtoneManager types that
			// setRingtone takes, so code 3 (alarm) becomes TYPE_ALARM.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or denied, so a later
		// ringtone request starts from a clean state.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * This is the second permission step, run once writing system settings is allowed. It records
	 * the request and needs WRITE_EXTERNAL_STORAGE. The type is passed as the request code, so
	 * onRequestPermissionsResult can tell which sound type to set when the answer arrives.
	 */
	private void requestRingtonePermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		// Without storage permission, either a rationale dialog is shown first, whose OK leads to
		// the system prompt, or the prompt is shown at once. In both cases the sound is set later,
		// in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio541676.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else
		{
			// Here the permission is already held, so the sound is set at once. The context-menu
			// type 3 is translated to RingtoneManager.TYPE_ALARM, which is the value getTypeName and
			// SetRingtoneService expect for alarms.
			switch (type)
			{
				case 1:
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * This is the first permission step, used when the app may not write system settings. The
	 * dialog's OK opens the system screen for this app's package with request code 50. Cancel, the
	 * negative button and back all drop the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.miritix.shaniatwain"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument. The
	 * cancel listener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts, adds the URL when the item is
	 * shareable, and wraps the result in the listening_to string. For example, title "Song", no
	 * album, artist "A", year "1999" gives " (A, 1999)", so "Song (A, 1999)". Without a title only
	 * the URL is used.
	 */
	private String describeTrack(AudioItem item)
	{
		String message = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				String infoString = "";
				if (hasAlbum || hasArtist || hasYear)
				{
					infoString = " (";

					if (hasAlbum)
					{
						infoString += album;
						if (hasArtist)
						{
							infoString += ", " + artist;
						}
						if (hasYear)
						{
							infoString += ", " + year;
						}
					}
					else if (hasArtist)
					{
						infoString += artist;
						if (hasYear)
						{
							infoString += ", " + year;
						}
					}
					else if (hasYear)
					{
						infoString += year;
					}

					infoString += ")";
				}

				message += title + infoString;

				String url = item.url;
				if (item.isShareable())
				{
					if (message.length() > 0)
					{
						message += " ";
					}
					message += url;
				}
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
				{
					message += item.url;
				}
			}
		}

		message = getString(R.string.listening_to, message);

		return message;
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The bind happens once per start cycle. BIND_AUTO_CREATE creates each service if it is
		// not running. The player connection's callbacks then complete the setup asynchronously.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.miritix.shaniatwain.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.miritix.shaniatwain.extra.PLAYER_TYPE", 0);

			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
			cacheBound = bindService(new Intent("com.miritix.shaniatwain.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so every start cycle has exactly one registration of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.broadcast.STATE_CHANGED");
			filter.addAction("com.miritix.shaniatwain.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.miritix.shaniatwain.broadcast.POSITION_CHANGED");
			filter.addAction("com.miritix.shaniatwain.broadcast.TRACK_CHANGED");
			filter.addAction("com.miritix.shaniatwain.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.miritix.shaniatwain.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.miritix.shaniatwain.Audio541676.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		updateSeekBar();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll position is saved on every pause, so it survives leaving the screen even if
		// onStop is not reached.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * This named file holds the shuffle and repeat modes. The scroll data instead goes to the
	 * activity's own preferences through Activity.getPreferences(int).
	 */
	private SharedPreferences getPreferences()
	{
		return getSharedPreferences("com.miritix.shaniatwain.AudioActivity", MODE_PRIVATE);
	}

	private void restoreScrollPosition()
	{
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls to the row saved by saveScrollPosition, or to the top when nothing was
			// saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		// Stores the first fully visible row. NO_POSITION, returned for an empty list or when no
		// row is fully visible, is stored as 0. The playlist state and current index are written
		// alongside it.
		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION)
		{
			pos = 0;
		}

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}

		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}

		editor.putInt("listIndex", pos);
		if (playlist != null)
		{
			editor.putString("playerState", playlist.state.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when expandable and only when the manager is not already
		// saving or expanding, so two writes to the same file are not started together.
		if (playlistExpandable && !Audio541676_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The unbind also runs when a bind was requested but has not connected yet, because the
		// connection is registered at the moment bindService is called.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the setters look them up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideProgressIndicator();
	}

	@Override
	public void onDestroy()
	{
		// Any running metadata fetch is cancelled and the pending item dropped, so no dialog is
		// requested after the activity is gone.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
				).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();

				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and calls removeDialog(3). That
				// drops the cached dialog instance, so the next showDialog(3) builds a new one and
				// runs onPrepareDialog again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;

							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
			{
				// The fields are filled only while the info is meant to show and the view exists.
				if (!showingTrackInfo || trackInfoView == null)
				{
					break;
				}

				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Each of the artist, album, year, stream and description sections is handled the
				// same way: when its field is empty, the heading, divider and text are all set to
				// GONE, and otherwise all three are shown with the text set.
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}
					if (line != null)
					{
						line.setVisibility(View.GONE);
					}
					if (text != null)
					{
						text.setVisibility(View.GONE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}
					if (text != null)
					{
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The saved scroll offset is applied in a posted runnable, so it runs
							// after the dialog has laid out its content.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;

			case 3:
			{
				final AudioItem item = pendingTrackItem;
				// With no item to look up, for example after a cancel, the dialog is removed in a
				// posted runnable rather than during its own preparation.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
					break;
				}

				if (item.type.isLiveStream())
				{
					// Live streams get a stream-statistics lookup. A URL equal to lastBadUrl skips
					// the network and goes straight to the dialog with an empty result.
					String url = item.url;

					// Skip the lookup when this is the URL that last returned no metadata
					if (isDifferentFromLastBad(url))
					{
						pendingTrackItem = item;

						TrackListener callback = new TrackListener()
						{
							@Override
							public void onResult(TrackResult result)
							{
								// A missing or empty result records the URL as bad before the
								// dialog is shown, so the next request for the same stream does no
								// lookup.
								if (result == null || result == TrackResult.empty())
								{
									lastBadUrl = item.url;
								}
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String url, int code)
							{
								// onResult follows with TrackResult.empty(), which records the URL
							}
						};

						ShoutcastInfoTask infoTask = new ShoutcastInfoTask(callback);
						pendingTask = infoTask;
						// The task is stored as pendingTask, so a cancelled progress dialog or
						// onDestroy can stop it.
						infoTask.execute(new String[] {item.url});
					}
					else
					{
						showTrackInfo(item, TrackResult.empty());
					}
					break;
				}

				// Items that are not live streams get tag metadata: assets through
				// AssetMetadataTask on an opened file descriptor, and any other URL through
				// RemoteMetadataTask. Both report to the callback below.
				pendingTrackItem = item;

				TrackInfoListener callback = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo info)
					{
						// Only the fields are cleared here, and the dialog swap is posted to the
						// handler.
						pendingTask = null;
						pendingTrackItem = null;

						if (handler == null)
						{
							return;
						}

						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);

								// The title falls back to the item's own title when the metadata
								// has none. Album, artist and year come from the metadata or are
								// null, the stream section is blank, and the description comes
								// from the item.
								trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
								trackInfoAlbum = info != null ? info.album : null;
								trackInfoArtist = info != null ? info.artist : null;
								trackInfoYear = info != null ? info.year : null;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;

								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};

				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(callback);
					pendingTask = assetTask;
					try
					{
						String fileName = item.url;
						String folder = playlist.folder;
						// The asset path is the playlist folder joined to the file name. Folder
						// "music" and file "a.mp3" give "music/a.mp3", while a null or empty
						// folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException e)
					{
						e.printStackTrace();
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, TrackResult.empty());
								}
							});
						}
					}
					break;
				}

				RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
				pendingTask = remoteTask;
				remoteTask.execute(new String[] {item.url});
			}
			break;
		}
	}

	/**
	 * A null URL counts as not different, so no lookup is attempted for it.
	 */
	private boolean isDifferentFromLastBad(String url)
	{
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * The pending fields are cleared at once, and the dialog swap is posted to the main thread:
	 * the progress dialog is removed, the fields are filled from the result, the scroll is reset
	 * to the top, and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (handler == null)
		{
			return;
		}

		// Get this applied on the UI thread
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);

				applyTrackInfo(item, result);
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);

				isDifferentFromLastBad(item.url);
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view at save time, and only while the
		// dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up on every call, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		// When this screen's playlist is not the one in the service, the controls are reset: bar
		// disabled, times "0:00", no-track title, blinking stopped, and rows redrawn.
		if (audioService == null || !isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");

			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
		{
			seekBar.setEnabled(true);
			// Only a prepared player has a duration. The bar's maximum is set to it, and
			// progressUpdater starts when playback is running. An unprepared player leaves the bar
			// at zero.
			if (audioService.isPrepared())
			{
				final int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// The title is replaced only when no view is cached yet or it shows the no-track
				// text, so an error message set by the receiver is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				final int total = audioService.getDuration();
				String totalString =
						total != -1
								? TimeFormatter.format(total)
								: "0:00";
				setTotalTime(totalString);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// The listener is installed on each call. A user drag seeks the service only while it
			// holds this playlist, but the time text follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True whenever the service holds a playlist that matches this one, whether that playlist is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With no stream data, the title is the item's title and the stream section is empty.
	 * Otherwise the title is the item title, two line separators, then the stream title when
	 * present. The stream section lists online or offline status, current and unique listeners,
	 * peak, maximum and bitrate, one per line.
	 */
	private void applyTrackInfo(AudioItem item, final TrackResult result)
	{
		if (result == null || result == TrackResult.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String br = System.getProperty("line.separator");
			String temp;

			if (result.getStreamTitle().length() > 0)
			{
				temp = item.title + br + br + result.getStreamTitle();
			}
			else
			{
				temp = item.title;
			}
			trackInfoTitle = temp;

			// Show the stream statistics
			temp = result.status != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);

			// Each statistic goes on its own line, joined with the platform line separator, the
			// same one used for the title above.
			temp += br + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);

			temp += br + getString(R.string.metadata_peak_listeners, result.peakListeners);
			temp += br + getString(R.string.metadata_max_listeners, result.maxListeners);
			temp += br + getString(R.string.metadata_bitrate, result.bitrate);

			trackInfoShoutcast = temp;
		}

		// Live-stream info never shows artist, album or year, so these are emptied, and the
		// description always comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After returning to the screen, an expanded but unsaved playlist is expanded again. A
		// saved one is reloaded with a max age of one day.
		if (playlistExpandable)
		{
			AdHelper.resetContentAd();

			ManagerStatus expandStatus
					= Audio541676_PlaylistManager.readStatus(this);

			// EXPANDED means the manager expanded the playlist without a save on record, so it is
			// expanded again. SAVED reloads the file, accepting a save up to one day old.
			if (expandStatus == ManagerStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (expandStatus == ManagerStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
		{
			return;
		}

		// One Toast object is reused, so quick repeated mode toggles replace the text on screen
		// instead of queueing several toasts.
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void showProgressIndicator()
	{
		// When the refresh item exists, the spinner replaces it at once. Otherwise progressPending
		// records the request for onCreateOptionsMenu.
		boolean needProgressIndicator = true;
		if (refreshMenuItem != null)
		{
			needProgressIndicator = false;
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		progressPending = needProgressIndicator;
	}

	private void hideProgressIndicator()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony()
	{
		// Find out if we have a telephony connection. If not, we can't set ringtones.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables the
		// ringtone entries.
		if (manager != null)
		{
			int type = manager.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE)
			{
				return false;
			}
		}

		return true;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// The local playlist is reshuffled on each switch to SHUFFLE.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if (p != null)
		{
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's playlist is shuffled separately only when its order differs from
				// the local one. When the two are the same object, the shuffle above already
				// applied to it.
				if (playlist == null || !p.hasSameOrder(playlist))
				{
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences settings = getPreferences();
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				// The mode name is stored under PLAYLIST_MODE_KEY, and getSavedShuffleMode reads
				// it back.
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The saved mode wins. getSavedShuffleMode returns SEQUENTIAL when the key is absent and
		// null only when no preferences object is available, so the playlist and service fallbacks
		// apply only then.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences settings = getPreferences();
		if (settings == null)
		{
			return null;
		}

		// The stored string must name a ShuffleMode constant, because valueOf throws for any other
		// value.
		String modeString = settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(modeString);
		return mode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle == null)
		{
			return;
		}

		// SEQUENTIAL restores the shuffle drawable with the inactive tint. SHUFFLE only switches
		// to the active tint and keeps the current drawable.
		switch (mode)
		{
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Follows the same order as getShuffleMode: the saved value, which defaults to OFF when
		// unset, then the playlist, then the service.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences settings = getPreferences();
		if (settings == null)
		{
			return null;
		}

		String modeString = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
		Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(modeString);
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The new mode goes to the service, to the local playlist, to the icon and to the
		// REPEAT_MODE_KEY preference, in that order.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences settings = getPreferences();
		if (settings != null)
		{
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat == null)
		{
			return;
		}

		// ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
		// with the active tint. OFF, and any other value, uses the plain drawable with the
		// inactive tint.
		switch (mode)
		{
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int listIndex)
	{
		// Rows outside the playlist get no menu.
		if (playlist == null || !playlist.isValidIndex(listIndex))
		{
			return;
		}

		AudioItem item = playlist.getItem(listIndex);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Each entry's group id encodes the action and its item id carries the list row.
			// onContextItemSelected reads both back. The ringtone entry also needs telephony.
			menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasTelephony())
		{
			menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed)
		{
			menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed)
		{
			menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed)
		{
			menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public void onTrackClick(int listIndex)
	{
		// Negative indexes, which are not real rows, are ignored.
		if (listIndex < 0)
		{
			return;
		}

		playTrack(listIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(final int listIndex)
	{
		if (playlist != null)
		{
			// The index moves even when playback cannot start, so the list cursor still follows
			// the tap.
			playlist.setCurrentIndex(listIndex);
		}

		final AudioListItemAdapter adapter = (AudioListItemAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;
		if (item == null || audioService == null)
		{
			return;
		}

		// The service gets this playlist with a zeroed retry count and auto-resume off, and then a
		// play request for the row.
		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoResume(false);

		final Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
		intent.putExtra("com.miritix.shaniatwain.extra.TRACK_INDEX", listIndex);
		startService(intent);

		// The title view is dropped so the next setTrackTitle looks it up again.
		trackTitleView = null;

		// When the service is not bound, the play intent is reused to bind, and onServiceConnected
		// then refreshes the seek bar. Otherwise the refresh happens here.
		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the list row set in onCreateTrackContextMenu. An id of -1 is left to the
		// superclass.
		int listIndex = item.getItemId();
		if (listIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		boolean handled = false;

		switch (item.getGroupId())
		{
			// Download with auto-play. A play intent carrying the row, player type, playlist id,
			// manager prefix, optional title and a PendingIntent that reloads the playlist file is
			// wrapped in a PendingIntent. The cache service fires it once the download finishes,
			// directly when bound and otherwise through a DOWNLOAD intent.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
					{
						// RequestCodes.next supplies distinct request codes, so the two
						// PendingIntents do not replace each other, since PendingIntent matching
						// considers the request code.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.miritix.shaniatwain.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.miritix.shaniatwain.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.miritix.shaniatwain.extra.PLAYER_TYPE", 0);
						if (p != null)
						{
							playIntent.putExtra("com.miritix.shaniatwain.extra.PLAYLIST_ID", p.id);
						}
						playIntent.putExtra("com.miritix.shaniatwain.extra.PLAYLIST_MANAGER_PREFIX", Audio541676_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.miritix.shaniatwain.extra.TITLE", title);
						}

						Intent loadIntent = Audio541676_PlaylistManager.createLoadIntent(this, "Audio541676_playlist.json");
						playIntent.putExtra("com.miritix.shaniatwain.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.miritix.shaniatwain.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.miritix.shaniatwain.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.miritix.shaniatwain.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				handled = true;
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null
							&& audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
					{
						Intent intent = null;
						// Download without auto-play, sent through the bound service or, when it
						// is not bound, as a DOWNLOAD intent to the cache service.
						if (audioCacheService == null)
						{
							intent = new Intent("com.miritix.shaniatwain.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.miritix.shaniatwain.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.download(audioItem.url);
						}
					}
				}
				handled = true;
				break;

			case 13:
				// Cancelling a download works only through the bound cache service.
				if (playlist != null
						&& audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				handled = true;
				break;

			case 14:
			case 15:
				playTrack(listIndex);

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case 16:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track, so a menu on another row cannot affect playback.
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case 17:
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(listIndex))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case 18:
				if (audioService != null
						&& playlist != null)
				{
					boolean needsUpdate = false;
					// Restart from the beginning. For the current track this seeks the player to 0
					// and resets the cached position. For any other row it only resets the cached
					// position, which needs the bound cache service. The rows are redrawn when
					// either happened.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listIndex))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setPosition(playlist.getUrl(listIndex), 0);
						}

						needsUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setPosition(playlist.getUrl(listIndex), 0);

						needsUpdate = true;
					}
					if (needsUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				handled = true;
				break;

			case 19:
				if (playlist != null)
				{
					// The cached file is deleted through the bound service, or with a DELETE
					// intent when it is not bound.
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.url);
						}
						else
						{
							Intent intent = new Intent("com.miritix.shaniatwain.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.shaniatwain.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				handled = true;
				break;

			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null)
					{
						// The item is stored first, because showDialog(3) leads to
						// onPrepareDialog, which starts the fetch for pendingTrackItem.
						pendingTrackItem = audioItem;

						showDialog(3);
					}
				}
				handled = true;
				break;

			case 1:
				if (ringtoneAllowed)
				{
					// Each sound type first checks the write-settings permission. With it, the
					// flow goes on to the storage permission step. Without it, the settings dialog
					// comes first and onActivityResult resumes the flow.
					if (canWriteSettings())
					{
						requestRingtonePermission(1, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, listIndex);
					}
				}
				handled = true;
				break;

			case 2:
				if (notificationSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, listIndex);
					}
				}
				handled = true;
				break;

			case 3:
				if (alarmSoundAllowed)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, listIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, listIndex);
					}
				}
				handled = true;
				break;

			case 4:
				if (shareAllowed)
				{
					// The text comes from describeTrack. A missing playlist or item produces an
					// error toast and no share.
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null)
						{
							String message = describeTrack(audioItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				handled = true;
				break;
		}

		return handled || super.onContextItemSelected(item);
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// Before Android M there is no per-app write-settings grant, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	private void setRingtone(int listIndex, int type)
	{
		// Setting a sound needs mounted external storage. The type passed to getTypeName must
		// already be a RingtoneManager constant.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;

		if (playlist != null)
		{
			if (playlist.isValidIndex(listIndex))
			{
				audioItem = playlist.getItem(listIndex);
			}

			if (audioItem != null)
			{
				// Live streams cannot become sounds, and the ringtone type needs telephony. Only a
				// valid, non-stream item reaches SetRingtoneService.
				if (audioItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The service receives the item, the playlist folder used to locate assets,
					// and the RingtoneManager type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.miritix.shaniatwain.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.miritix.shaniatwain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.miritix.shaniatwain.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Takes the RingtoneManager types TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
	 * value, including the context-menu alarm type 3, throws, so callers must translate 3 first.
	 */
	private String getTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;

				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	private void syncPlaylist(Playlist p)
	{
		if (audioService == null || p == null)
		{
			return;
		}

		// When the service has a playlist, its current track and state are carried into p before p
		// replaces it. With no service playlist, p is handed over as is.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();

			// Carry the current track over when the service plays another copy of this playlist
			if (!servicePlaylist.isIdentical(playlist))
			{
				if (!servicePlaylist.matches(p))
				{
					return;
				}

				// The service's own index is used when it still points at the playing item.
				// Otherwise p is searched for the playing item, then for its URL. For example, if
				// the service is playing the track now at row 6 of p, indexOf gives 6 and p's
				// cursor moves there. An index that is not valid in p leaves p's cursor unchanged.
				int trackIndex = servicePlaylist.getCurrentIndex();
				if (trackIndex == -1 || !AudioItem.areSameTracks(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					// The service is playing a different track, so find the matching track in the new playlist
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null)
					{
						trackIndex = p.indexOf(playingItem);
						// Fall back to matching by URL
						if (trackIndex == -1)
						{
							trackIndex = p.indexOfUrl(playingItem.url);
						}
					}
					else
					{
						trackIndex = -1;
					}
				}

				if (p.isValidIndex(trackIndex))
				{
					p.setCurrentIndex(trackIndex);
				}
			}
			// Save our current state
			p.state = audioService.getState();
		}

		// Set the new playlist, which contains our current track and state
		audioService.setPlaylist(p);
		// After the handoff the retry count is zeroed, as on every other place that hands a
		// playlist to the service.
		audioService.retryCount = 0;
	}

	/**
	 * Runs on a background thread against the owning activity's fields. It reconciles each tracked
	 * cache entry with the files on disk and the service's playback state, and returns a Boolean
	 * telling onPostExecute whether rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio541676 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean cacheHasChanged = false;

			// Without a playlist, or without a bound cache service, nothing is checked and false
			// is returned.
			Playlist pl = activity.playlist;
			if (pl == null)
			{
				return false;
			}

			if (activity.audioCacheService == null)
			{
				return pl != null ? cacheHasChanged : false;
			}

			boolean networkAvailable = NetworkChecker.isAvailable();
			boolean useActiveNetwork = NetworkChecker.canUseActiveNetwork();

			if (activity.audioService != null)
			{
				// playing is true when the service holds this playlist. Only then is the service's
				// current item compared with each row, and otherwise an empty item is used for the
				// comparison.
				boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
				AudioItem currentItem = playing
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();

				int tracks = activity.playlist.size();
				for (int i = 0; i < tracks; i++)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null)
					{
						continue;
					}

					String url = audioItem.url;
					boolean isCurrent = audioItem.isSameTrack(currentItem);

					if (activity.audioCacheService.isTracked(url))
					{
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						// An entry marked cached is downgraded when the network is unavailable,
						// the file name is empty or the file is missing. A DOWNLOADED entry that
						// is not yet cached is promoted when its file exists and the network is
						// available, and otherwise reset to NONE.
						if (cacheItem.cached)
						{
							if (!networkAvailable || activity.audioCacheService == null
									|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0
									|| !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
							{
								activity.audioCacheService.setCached(url, false);
								cacheHasChanged = true;
							}
						}
						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
						{
							if (networkAvailable && activity.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
							{
								activity.audioCacheService.setCached(url, true);
							}
							else
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
							}
							cacheHasChanged = true;
						}

						CacheItem.CacheStatus status = cacheItem.status;
						// Queued downloads are resumed only when the active network may be used
						// and the item is downloadable and not a live stream.
						if (useActiveNetwork && status == CacheItem.CacheStatus.QUEUED)
						{
							if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								// Start downloading the queued item in the background
								activity.audioCacheService.download(audioItem.url);
							}
						}
						else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
						{
							// PLAYING or STREAMING on any row other than the one currently playing
							// is stale and becomes STOPPED.
							if (playing && isCurrent)
							{
								// Left as is; the current item is updated below
							}
							else
							{
								// The status is stale, reset it to stopped
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
								cacheHasChanged = true;
							}
						}
					}

					// Always run this for the current item to get the state correct,
					// even if an existing cache entry was not updated
					if (playing && isCurrent)
					{
						// Match, update to the correct state
						if (activity.audioService.isPlaying())
						{
							// The current row's status is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. When the service is
							// stopped, the status is left as it is.
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
								cacheHasChanged = true;
							}
							else
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
								cacheHasChanged = true;
							}
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
							cacheHasChanged = true;
						}
					}
				}
			}
			else
			{
				// Without a service only the file checks run, because no row can be the current
				// one.
				int tracks = activity.playlist.size();
				for (int i = 0; i < tracks; i++)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem == null)
					{
						continue;
					}

					String url = audioItem.url;

					if (activity.audioCacheService.isTracked(url))
					{
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

						if (cacheItem.cached)
						{
							if (!networkAvailable || activity.audioCacheService == null
									|| cacheItem.fileName == null || cacheItem.fileName.length() <= 0
									|| !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
							{
								activity.audioCacheService.setCached(url, false);
								cacheHasChanged = true;
							}
						}
						else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
						{
							if (networkAvailable && activity.audioCacheService != null
									&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
									&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())
							{
								activity.audioCacheService.setCached(url, true);
							}
							else
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
							}
							cacheHasChanged = true;
						}
					}
				}
			}

			return cacheHasChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The result is the Boolean returned by doInBackground. The list is redrawn only when
			// something changed and the task was not cancelled.
			boolean cacheHasChanged = (Boolean)result;
			if (!isCancelled() && cacheHasChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.miritix.shaniatwain.Audio541676.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio541676_PlaylistManager.class);

		// The manager is seeded with an empty playlist carrying the name, source, current modes
		// and owner class, then fills it from the four resource arrays given below.
		Playlist.Builder copyBuilder = new Playlist.Builder(this);
		copyBuilder.name = "Audio541676/playlist_0";
		copyBuilder.source = Playlist.Source.AUTOMATIC;
		copyBuilder.shuffleMode = getShuffleMode();
		copyBuilder.repeatMode = getRepeatMode();
		copyBuilder.ownerClassName = getClass().getName();
		Audio541676_PlaylistManager.setLoadedPlaylist(copyBuilder.build());

		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541676_track_files);
		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541676_track_titles);
		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541676_track_descriptions);
		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541676_track_types);
		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.FILENAME", "Audio541676_playlist.json");
		// Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
		// reads, so a later start can load it instead of expanding again. The spinner stays until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showProgressIndicator();
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing. It is saved across recreation and
		// compared with the no-track text by the receiver and by updateSeekBar.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.miritix.shaniatwain.Audio541676.PlaylistManager.action.SAVE", null, this, Audio541676_PlaylistManager.class);
		intent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.FILENAME", "Audio541676_playlist.json");
		// The playlist is handed over through the manager's static setLoadedPlaylist, because the
		// SAVE intent carries only the file name.
		Audio541676_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	// SeekBar
	private TextView currentTimeView;
	/**
	 * These views are looked up lazily by the setters and nulled in onStop, so each start cycle
	 * uses the current layout's views.
	 */
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created on the first call and later only given the new playlist. The
		// saved scroll position is then restored.
		if (recyclerView.getAdapter() == null)
		{
			AudioListItemAdapter adapter = new AudioListItemAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_audio541676);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			AudioListItemAdapter adapter = (AudioListItemAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so an activity opened while this list is already paused does not
				// restart it. The track request is dropped either way.
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				// With no auto-play request, the method returns here.
				return;
			}
			autoPlayFirst = false;
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isCurrentService = isCurrentPlaylistPlaying();
		// The pause button shows only when this playlist is in the service and the caller reports
		// playing. Otherwise the play button shows. Exactly one of the two is visible.
		isPlaying = isCurrentService && isPlaying;

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void applyToolbarTheme(int newColor)
	{
		// First set the colors
		if (newColor == -1)
		{
			// A color of -1 means none was supplied, so the text color of the toolbar theme, when
			// one is defined, becomes the active color.
			int toolbarTheme = ThemeUtils.getResourceIdFromAttr(
					this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				newColor = ThemeUtils.getTextColor(
						ThemeUtils.wrapTheme(this, toolbarTheme));
				activeColor = newColor;
			}
		}
		else
		{
			activeColor = newColor;
		}
		inactiveColor = activeColor;

		int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// The inactive tint is the theme's secondary color derived from the active color.
			// Without a toolbar theme it stays equal to the active color.
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.wrapTheme(this, toolbarTheme),
					activeColor);
		}

		// Now update the main UI to reflect the current theme
		// Play
		ImageView tempView = (ImageView)findViewById(R.id.play);
		if (tempView != null)
		{
			tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause
		tempView = (ImageView)findViewById(R.id.pause);
		if (tempView != null)
		{
			tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track Title
		TextView tempTextView = (TextView)findViewById(R.id.track_title);
		if (tempTextView != null)
		{
			tempTextView.setTextColor(activeColor);
		}

		// Current Time
		tempTextView = (TextView)findViewById(R.id.time_current);
		if (tempTextView != null)
		{
			tempTextView.setTextColor(activeColor);
		}

		// Previous
		tempView = (ImageView)findViewById(R.id.prev);
		if (tempView != null)
		{
			tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Next
		tempView = (ImageView)findViewById(R.id.next);
		if (tempView != null)
		{
			tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle Mode
		tempView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (tempView != null)
		{
			tempView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat Mode
		tempView = (ImageView)findViewById(R.id.indicator_repeat);
		if (tempView != null)
		{
			tempView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Total Time
		tempTextView = (TextView)findViewById(R.id.time_total);
		if (tempTextView != null)
		{
			tempTextView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int bodyColor)
	{
		if (windowColor != -1)
		{
			toolbarColor = windowColor;
			// A windowColor of -1 leaves the control bar's background unchanged. A bodyColor of -1
			// makes applyToolbarTheme fall back to the theme color.
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bodyColor);
	}

	@Override
	protected void setContentView()
	{
		// The layout must supply the recycler, the music_controls stub and the content ad layout
		// that onCreate looks up.
		setContentView(R.layout.audio_main);
	}
}
