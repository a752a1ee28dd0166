/*
 * Shows a list of audio tracks and drives playback of it through a bound AudioService, with
 * AudioCacheService keeping downloaded copies of tracks. onCreate builds the list straight from
 * resource arrays, or asks Audio542026_PlaylistManager to load or expand a saved one;
 * PlaylistManagerReceiver then swaps the result in. onStart binds both services and registers
 * three local receivers, and onStop undoes all of that and saves the list. Buttons and
 * context-menu items become intents sent to the services, while AudioServiceReceiver and
 * progressUpdater keep the seek bar, times, title and play/pause buttons in step with the service.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the local playlist
 * and the service's copy.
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
 * Deprecation warnings are silenced for the managed-dialog calls (showDialog, removeDialog,
 * onCreateDialog), ProgressDialog and Resources.getDrawable used throughout the class.
 */
@SuppressWarnings("deprecation")
public class Audio542026 extends AndromoActivity implements View.OnClickListener,
    AudioListItemAdapter.OnTrackClickListener, AudioListItemAdapter.OnTrackContextMenuListener {
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them. Preparing DIALOG_GET_TRACK_INFO starts a metadata fetch, and the fetch's result later
     * replaces it with DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this screen; it is only asked whether the
     * material theme is active, in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();
    /**
     * Primary colour from the toolbar swatch; it is also painted onto the music controls'
     * background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and it is compared against the no_track string to decide whether the title
     * should be replaced or cleared.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync is
     * tracked at a time.
     */
    private CacheSyncTask cacheSyncTask;
    int appNameId = -1;
    /**
     * Describe a sound request that is waiting on a permission, with -1 meaning none. The type is
     * 1, 2 or 3 for ringtone, notification or alarm, which are the same numbers as the
     * context-menu group ids. It also serves as the runtime-permission request code, which lets
     * onRequestPermissionsResult map the answer back to a RingtoneManager type.
     */
    private int pendingPermissionType = -1, pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the visible message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Recomputed by applyToolbarTheme. defaultColor paints the active controls and text. tintColor
     * paints the shuffle and repeat indicators in their resting state.
     */
    private int defaultColor = -536870913, tintColor = -536870913;
    /**
     * serviceBinding is set just before bindService and serviceBound when the connection arrives.
     * onStart skips binding while either is true, and onStop unbinds when either is true, so a
     * bind still in flight is also released.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share actions twice: when
     * onCreateTrackContextMenu builds the menu, and again when onContextItemSelected handles the
     * choice.
     */
    private boolean ringtoneAllowed = true, notificationAllowed = true, alarmAllowed = true, shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. Dialog
     * changes requested from metadata callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * used once, by whichever of refreshPlaylistView or the player connection first finds both a
     * playlist and a bound service, and is reset to -1 there.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheServiceApi pendingCacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    private AudioService audioService;
    /**
     * Holds bindService's result for the cache service, so onStop unbinds only when the bind was
     * accepted.
     */
    private boolean cacheBound;

    // blinks the elapsed time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick alternates between visible and invisible. stopBlinking forces the view back to
        // VISIBLE, so the time never stays hidden after leaving the paused state.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It reschedules itself only while isPlaying
     * is true, so the loop ends on its own after a pause or stop; updateNowPlayingUi restarts it.
     * onStop nulls seekBar, which also ends the loop at its next tick. A position of -1 from the
     * service means none and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio542026_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String [] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Return an event name that applies to the current activity for logging events in analytics
     * @return event name
     */
    private static String getAnalyticsEventName() {
        // Lowercasing "Audio" and appending "_event" yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses when it opens the system
        // write-settings screen. That screen reports no useful result code, so the permission is
        // checked again here. If granted, the stored ringtone request continues to the
        // storage-permission step; if not, the request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        // we've been granted permission, so carry out the appropriate request
                        setSoundAfterPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio542026_activity_title);

        // inflate the music controls
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls come from a ViewStub so music_controls can be inflated into any screen
        // layout that provides the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated controls keep the ids from their own layout, which
            // are looked up below.
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayPauseButtons swaps their
        // visibility. The other buttons only need this activity as their listener; onClick tells
        // every button apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must provide this RecyclerView, since it is used without a null check.
        // setHasFixedSize lets the list skip relayout when the adapter changes. The adapter itself
        // is attached later, by refreshPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the app-name string is used as the share text when nothing else is
        // available.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when, at save time, the track-info dialog was open or a fetch was running. In that
        // case the playlist load below passes a maximum age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // The framework re-shows managed dialogs after restoring state. A restored
            // DIALOG_GET_TRACK_INFO then goes through onPrepareDialog, which starts a new fetch
            // for this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back before the service reconnects and reports a new one.
            if (statusText != null)
                setTrackTitle(statusText);
            // These three restore the refresh action's state: whether it exists, whether its
            // spinner was showing, and whether the list comes from the playlist manager.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only the extra is read here; playback starts later, once both the playlist and the
            // service are available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingRefresh asks for track 0 to start once list and service are both ready; no such
        // request exists at start.
        pendingRefresh = false;
        // While the manager is busy loading or expanding, no new request is made and the screen
        // waits for its broadcast. Otherwise an expandable list is loaded from the manager's saved
        // file, and a fixed list is built on the spot.
        if (!Audio542026_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio542026_track_types,
                            R.array.Audio542026_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // reload right away if track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list comes straight from the four resource arrays, so no
                // manager round trip is needed and the adapter can be attached now. The name is
                // the same one expandPlaylist uses.
                Playlist.Builder copyBuilder = new Playlist.Builder(this);
                copyBuilder.name = "Audio542026/playlist_2";
                Playlist.Builder trackBuilder = copyBuilder.
                        addTracks(this, R.array.Audio542026_track_files,
                                R.array.Audio542026_track_titles,
                                R.array.Audio542026_track_descriptions,
                                R.array.Audio542026_track_types);
                trackBuilder.source = Playlist.Source.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // the playlist manager is loading the playlist or expanding it
            if (savedInstanceState == null) {
                // With no saved state the expandable flags were never set, so they are computed
                // here; with saved state they were restored above.
                refreshAvailable = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio542026_track_types,
                                R.array.Audio542026_track_files);
            }
            if (Audio542026_PlaylistManager.isExpanding(this)) {
                // we're expanding, so show the progress bar
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no accent colour yet, so colours come from the toolbar theme.
        // onToolbarSwatchReady calls this again with a real accent when one is ready.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata fetch so its callback does not show dialogs on a destroyed
        // activity. It also drops the references to the pending item and the service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The content ad is loaded both in onCreate and here, after the base class's delayed ad
        // step.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
     }

    /**
     * Handles a tap on a track in the list by playing it
     * @param listIndex index of the tapped track
     */
    @Override
    public void onTrackClick(int listIndex) {
        // A negative index, such as -1 for no position, is ignored.
        if (listIndex < 0) {
            return;
        }

        playTrack(listIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play starts the playlist's current index, or 0 when there is no playlist, after
            // handing the playlist to the service and resetting its retry count. Nothing happens
            // while the service is unbound.
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(audioService.getActionPlay(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.miritix.shaniatwain.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.miritix.shaniatwain.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop are sent as intents to the bound service's class; without a bound
            // service they do nothing.
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getActionPause(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getActionStop(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is playing this list, the service moves to the previous track and
            // broadcasts the change. Otherwise only the local cursor moves, and the list is
            // redrawn so the new current row is highlighted.
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(audioService.getActionPrevious(),
                        null, this, audioService.getClass());
                startService(playIntent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    // Notify the view manually because we haven't changed the selected
                    // item in a playing list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            // Same split as previous: the service advances when it plays this list; otherwise the
            // local cursor moves with a MANUAL advance reason.
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(audioService.getActionNext(),
                        null, this, audioService.getClass());
                startService(playIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Notify the view manually because we haven't changed the selected
                    // item in a playing list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {

            // cycle shuffle
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // cycle repeat
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Second step in setting a track as a sound; write-settings permission must already be
     * granted. Here storage write permission is checked. The type is stored in
     * pendingPermissionType and pendingTrackIndex and is also used as the permission request code.
     * If storage permission is already granted, setAsSound runs at once and the pending state is
     * cleared.
     */
    private void setSoundAfterPermission(int typeOfSound, int listIndex) {
        // check whether we have been granted the permission
        pendingPermissionType = typeOfSound;
        pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio542026.this,
                                                new String[]
                                                        {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeOfSound);
            }
        } else {
            // we already have been granted the permission
            switch (typeOfSound) {
                // Types other than 1, 2 and 3 set nothing, but still clear the pending state
                // below.
                case 1:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action.
        // onCreateTrackContextMenu adds groups 1 to 4 and 6, and the other group numbers are
        // handled the same way. Unknown groups and id -1 go to the superclass.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            boolean handled = true;

            // process the selection
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain. Without WRITE_SETTINGS the
                // user is first sent to the system settings screen, and onActivityResult resumes
                // with setSoundAfterPermission; with it, the flow goes straight to the
                // storage-permission step.
                case 1:
                    if (!ringtoneAllowed)
                        break;
                    if (canWriteSettings())
                        setSoundAfterPermission(1, listIndex);
                    else
                        requestWriteSettingsPermission(1, listIndex);
                    break;

                case 2:
                    if (!notificationAllowed)
                        break;

                    if (canWriteSettings())
                        setSoundAfterPermission(2, listIndex);
                    else
                        requestWriteSettingsPermission(2, listIndex);
                    break;

                case 3:
                    if (!alarmAllowed)
                        break;
                    if (canWriteSettings())
                        setSoundAfterPermission(3, listIndex);
                    else {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                    break;

                case 4:
                    if (!shareAllowed)
                        break;
                    // Builds a plain-text ACTION_SEND from formatNowPlaying. A missing playlist or
                    // item shows an error toast and nothing is sent.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String sharePrefix = formatNowPlaying(audioItem);
                            if (sharePrefix.length() == 0)
                                sharePrefix = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharePrefix);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                    break;

                case 6:
                    // show track info
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case 11:
                    // cache and play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        // Only downloadable, non-live tracks can be cached. Other tracks ignore
                        // the cache-and-play, cache and other cache-state items.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // the cache service starts playback through this pending intent
                            // once the download has finished
                            final int pendingIntentId = RequestCodes.next();
                            final String theTitle = audioItem.title;
                            // The play intent names the track index, the playlist id, the
                            // manager's action prefix and the title. It also carries a
                            // PendingIntent that loads Audio542026_playlist.json through the
                            // playlist manager. The cache service receives the whole bundle as a
                            // PendingIntent to fire when the download completes.
                            Intent intentService = new Intent("com.miritix.shaniatwain.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intentService.putExtra("com.miritix.shaniatwain.extra.TRACK_INDEX",
                                    listIndex);
                            intentService.putExtra("com.miritix.shaniatwain.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intentService.putExtra("com.miritix.shaniatwain.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            intentService.
                                    putExtra("com.miritix.shaniatwain.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio542026_PlaylistManager.getActionPrefix());
                            if (theTitle != null && !theTitle.isEmpty()) {
                                intentService.putExtra("com.miritix.shaniatwain.extra.TITLE",
                                        theTitle);
                            }
                            Intent intent = Audio542026_PlaylistManager.createLoadIntent(this,
                                    "Audio542026_playlist.json");
                            // Each PendingIntent gets a fresh request code. PendingIntents whose
                            // intents differ only in extras are otherwise treated as the same one,
                            // and with flags 0 the first one's extras would be reused.
                            intentService.putExtra("com.miritix.shaniatwain.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            intent, 0));
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, pendingIntentId,
                                            intentService, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY set and the play PendingIntent starts it,
                                // using the application context.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url,
                                            false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.miritix.shaniatwain.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.miritix.shaniatwain.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.miritix.shaniatwain.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra(
                                            "com.miritix.shaniatwain.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // cache start
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Starts a download without autoplay, through the bound service or
                            // through a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.miritix.shaniatwain.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.miritix.shaniatwain.extra.FROM_URI",
                                        audioItem.url);
                                cacheIntent.putExtra("com.miritix.shaniatwain.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // cache cancel
                    if (this.playlist != null &&
                            audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;

                // Both group ids play the chosen track, the same way a tap on the row does.
                case 14:
                case 15:
                    // play
                    playTrack(listIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // pause if this is the current track of the playing list
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex)) {
                        // retryCount is reset and auto-resume turned off before every
                        // user-driven play, pause or stop sent to the service.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getActionPause(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17:
                    // stop if this is the current track of the playing list
                    if (audioService != null && playlist != null &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getActionStop(), null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                // Seeks the service to 0 only when this row is the track now playing. In both
                // cases, when the cache service is bound, the saved position for the track's URL
                // is reset to 0 and the list is redrawn to show it.
                case 18: {
                    // rewind to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUrl(listIndex), 0);
                            }
                            needUpdate = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUrl(listIndex), 0);
                            needUpdate = true;
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19:
                    // delete the cached copy
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.miritix.shaniatwain.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.miritix.shaniatwain.extra.FROM_URI",
                                        audioItem.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    handled = false;
            }
            if (!handled)
                return super.onContextItemSelected(item);
        } else
            return super.onContextItemSelected(item);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show share on the action bar
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // refreshMenuItem is captured here because showRefreshProgress can only swap in the
        // spinner once the menu exists. A spinner requested earlier was remembered in
        // refreshInProgress and is shown now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so refreshTrackInfoViews can fill it and
                // onSaveInstanceState can read its scroll offset. OK and cancel clear
                // showingTrackInfo, which stops both.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the background fetch and removes the
                // dialog, so it is rebuilt next time. With no task running, the dialog simply
                // closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Always just shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh:
                // refresh the playlist
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                // Prefers the service's now-playing text when it has a prepared track, skipping
                // the no_track placeholder, and appends the URL of a shareable current item.
                // Otherwise it uses the local current item, then the app name. For example, song
                // text S and a shareable item at URL U give listening_to(S), a space, then U.
                String sharePrefix = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songName = audioService.getNowPlayingText();
                    if (songName != null && songName.length() > 0
                            && !songName.equals(getString(R.string.no_track)))
                        sharePrefix = getString(R.string.listening_to, songName);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (sharePrefix.length() > 0)
                            sharePrefix += " ";
                        sharePrefix += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharePrefix = formatNowPlaying(playlist.getCurrentItem());
                }
                if (sharePrefix.length() == 0)
                    sharePrefix = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharePrefix);
                startActivity(shareIntent);
            }
            break;

            // The repeat items count as handled only while a playlist exists; otherwise they go to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getActionStop(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

            default:
                handled = false;
                break;
        }
        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means that returning from any other screen scrolls back to the
        // same top row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The info dialog is reused across shows, so its fields are refilled from the
            // trackInfo values each time.
            case DIALOG_TRACK_INFO:
                refreshTrackInfoViews();
            break;

            case DIALOG_GET_TRACK_INFO: {
                // Chooses a fetch path for pendingItem. A remote item with no network gets an
                // error toast. A live stream is queried by ShoutcastInfoTask unless its URL equals
                // lastBadUrl. An asset is read from an asset file descriptor. Anything else goes
                // to RemoteMetadataTask. The running task is kept in infoTask so that cancelling
                // and onDestroy can stop it.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Remote tracks and live streams can only be queried over a connected network.
                    if (!item.isAsset() && !NetworkChecker.isConnected()) {
                        resetTrackInfo();
                        handler.post(new TrackInfoErrorToast(this));
                        return;
                    }
                    if (item.type.isLiveStream()) {
                        if (this.isDifferentFromLastBad(item.url)) {
                            this.pendingItem = item;
                            ShoutcastInfoTask shoutcastTask =
                                    new ShoutcastInfoTask(new TrackResultListener(this, item));
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(item.url);
                            return;
                        }
                        // The URL matches lastBadUrl, so the dialog opens with empty results
                        // instead of querying again.
                        showTrackInfo(item, TrackResult.empty());
                        return;
                    }

                    this.pendingItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        infoTask = assetTask;
                        try {
                            String srcFile = item.url;
                            String folder = playlist.folder;
                            // With folder "audio" and url "a.mp3" the path is "audio/a.mp3". An
                            // empty or null folder uses the url as it is.
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + srcFile : srcFile;
                            assetTask.execute(getAssets().openFd(path));
                        } catch (final IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                        return;
                    }

                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                    infoTask = remoteTask;
                    remoteTask.execute(item.url);
                    return;
                }
                // No item means nothing to fetch, so the progress dialog is removed. Posting makes
                // the removal run after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields while it is being shown.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;
            View heading;
            TextView artistText, albumText, yearText, shoutcastText, descriptionText;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Posting waits for layout, so the scroll offset saved before a rotation is
                    // applied once the description has a height to scroll within.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode; any mode other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem = submenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted repeat mode check repeat_mode_off.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(repeatId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the sound types that setSoundAfterPermission passed as request
        // codes. A grant continues with the stored track index; an empty result array means the
        // request was cancelled. The pending state is cleared after every result, granted or not.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from a stopped state, an expandable list is refreshed according to the
        // manager's last status: EXPANDED expands again, and SAVED reloads the file with a one-day
        // maximum age.
        if (playlistExpandable) {
            AdHelper.resetContentAd();
            ManagerStatus status = Audio542026_PlaylistManager.readStatus(this);
            if (status == ManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == ManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Keys mirror the reads in onCreate. The scroll offset is captured only while the info
        // dialog is showing; otherwise the last known value is left out.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart () {
        super.onStart();
        // Binding uses BIND_AUTO_CREATE, which creates the services if needed. The results arrive
        // in playerConnection and cacheConnection. serviceBinding prevents a second bind before
        // the first connection is delivered.
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;

            Intent playIntent = new Intent("com.miritix.shaniatwain.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.miritix.shaniatwain.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            cacheBound = bindService(new Intent("com.miritix.shaniatwain.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them. Each is created only when its field is null; onStop nulls the fields
        // again after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.shaniatwain.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.shaniatwain.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.shaniatwain.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.shaniatwain.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.
                        registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.shaniatwain.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.
                        registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.
                        registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls now; the player connection refreshes them again when it arrives.
        updateNowPlayingUi();
    }

    @Override
    public void onStop () {
        super.onStop();

        // An expandable list is written back to the manager unless it is already saving or
        // expanding.
        if (playlistExpandable && ! Audio542026_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so they are looked up again after restart. A null seekBar also stops
        // progressUpdater at its next tick.
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner and clears refreshInProgress, so a refresh still running does not
        // leave it pending across the stop.
        hideRefreshProgress();
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.usesTheme(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means the swatch has no primary colour, so the controls keep their current
        // background.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * defaultColor becomes the given accent, or the toolbar theme's text colour when the accent is
     * -1; with neither, it keeps its earlier value. tintColor is the theme's secondary colour,
     * falling back to defaultColor. Transport buttons and the time and title texts take
     * defaultColor. Shuffle and repeat take tintColor, their resting look in
     * updateShuffleIndicator and updateRepeatIndicator.
     */
    private void applyToolbarTheme(int accentColor) {

        // set the music player controls
        if (accentColor == -1) {
            // no color given, so look for one in the toolbar theme
            int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                defaultColor = accentColor;
            }
        }
        else {
            defaultColor = accentColor;
        }

        tintColor = defaultColor;
        int themeId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), defaultColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultColor);
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the files
     * on disk and with the current playback state
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. doInBackground reads the activity's playlist and
         * services from the worker thread through this reference.
         */
        Audio542026 activity;

        /**
         * Walks every playlist item that the cache service tracks and corrects flags that disagree
         * with the disk. A cached entry loses its flag when its file is gone or
         * NetworkChecker.isAvailable() is false. A DOWNLOADED entry becomes cached when its file
         * exists and NONE otherwise. With the player bound, queued downloads start when
         * NetworkChecker.canUseActiveNetwork() allows, stale PLAYING and STREAMING marks become
         * STOPPED, and the track being played is marked. The return value says whether anything
         * changed.
         */
        @Override
        protected Object doInBackground(Object [] params) {
            Playlist currentList = activity.playlist;
            boolean needRefresh = false;

            if (currentList != null && activity.audioCacheService != null) {
                // get our overall rules
                boolean cachingEnabled = NetworkChecker.isAvailable();
                boolean canDownloadNow = NetworkChecker.canUseActiveNetwork();

                if (activity.audioService != null) {
                    boolean inPlay = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playedItem = inPlay ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int cnt = activity.playlist.size();
                    needRefresh = false;
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int ix = 0; ix < cnt && ! isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.url;
                        boolean isPlayItem = item.isSameTrack(playedItem);

                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cached = activity.audioCacheService.getCacheItem(filename);
                            // see if the item has been deleted by a system cleanup
                            if (cached.cached) {
                                if (!(cachingEnabled && activity.isCachedFileOk(cached.fileName))) {
                                    activity.audioCacheService.setCached(filename, false);
                                    needRefresh = true;
                                }
                            } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (cachingEnabled && activity.isCachedFileOk(cached.fileName)) {
                                    activity.audioCacheService.setCached(filename, true);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                }
                                needRefresh = true;
                            }

                            // get current status
                            CacheItem.CacheStatus status = cached.status;

                            // now see if it is time to kick off a queued download
                            if (canDownloadNow && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!inPlay || !isPlayItem)) {
                                // shows as playing but isn't the track being played
                                activity.audioCacheService.setStatus(filename,
                                        CacheItem.CacheStatus.STOPPED);
                                needRefresh = true;
                            }
                        }

                        // The track being played is marked from the service's live state,
                        // STREAMING, PLAYING or PAUSED, even when its URL is not tracked by the
                        // cache service.
                        if (inPlay && isPlayItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(filename,
                                            CacheItem.CacheStatus.PLAYING);
                                }
                                needRefresh = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(filename,
                                        CacheItem.CacheStatus.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the disk checks run, so no download is started
                    // and no playing marks are changed.
                    int cnt = activity.playlist.size();
                    needRefresh = false;
                    for (int ix = 0; ix < cnt && ! isCancelled(); ++ix) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item == null) {
                            continue;
                        }
                        String filename = item.url;
                        if (activity.audioCacheService.isTracked(filename)) {
                            CacheItem cached = activity.audioCacheService.getCacheItem(filename);
                            if (cached.cached) {
                                if (cachingEnabled && activity.isCachedFileOk(cached.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(filename, false);
                            } else {
                                if (cached.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.isCachedFileOk(cached.fileName)) {
                                    activity.audioCacheService.setCached(filename, true);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
                                }
                            }
                            needRefresh = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return needRefresh;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only when something changed and the task was not cancelled in
            // the meantime.
            Boolean needRefresh = (Boolean)result;
            if (! isCancelled() && needRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean isCachedFileOk(String fileName) {
        // A non-empty name is checked by resolving it through the cache service's getFilePath and
        // testing whether that file exists. A null or empty name, or an unbound service, counts as
        // not OK.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, so the saved row index is not shared
        // with other screens. 0, the top, is used when nothing was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int topIdx = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIdx);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty, so row 0 is
            // stored instead. The playlist's player state and current index are saved next to it.
            int topIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIdx == -1) {
                topIdx = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIdx);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        // Each group id added here is an action code that onContextItemSelected switches on, and
        // each item id is the track index. Nothing is added for an invalid index. The ringtone
        // item also requires telephony hardware.
        if (playlist == null) return;
        // create the context menu for this item
        AudioItem item = null;
        if (playlist.isValidIndex(listIndex)) {
            item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
                menu.add(4, listIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted read-write; setAsSound refuses otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.miritix.shaniatwain.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.shaniatwain.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver for intents broadcast by the AudioService
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this screen's list, since the
            // controls only describe that list.
            String action = intent.getAction();
            // ignore broadcasts about a playlist other than ours
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.miritix.shaniatwain.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.miritix.shaniatwain.extra.STATE");
                intent.getIntExtra("com.miritix.shaniatwain.extra.PLAYER_TYPE", 0);
                // valueOf throws when STATE is missing or not a PlaybackState name, so the service
                // must send one of the enum's names.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Shows the pause button as soon as preparation begins and resets the
                        // position to 0:00 before the new track reports any progress.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // seekBar may have been nulled by onStop, so it is looked up again. The
                        // title is cleared unless it already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // The full refresh also reads the duration and restarts progressUpdater
                        // for the new track.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // While paused, the elapsed time blinks. Every other state calls
                        // stopBlinking to make it steady again.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // notify any visible list elements that something has changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.miritix.shaniatwain.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in the same units as the seek bar's maximum, the service's
                // duration, and are applied unchanged.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.shaniatwain.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.miritix.shaniatwain.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, which matches the
                // Stopped branch above.
                String nowPlaying = intent.getStringExtra("com.miritix.shaniatwain.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.miritix.shaniatwain.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.miritix.shaniatwain.broadcast.ERROR".equals(action)) {
                String whatHappened = intent.getStringExtra("com.miritix.shaniatwain.extra.ERROR_MESSAGE");
                if (whatHappened != null) {
                    setTrackTitle(whatHappened);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receiver for intents broadcast by the playlist manager
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // hand the new list to the service if it plays our list or none at all
                boolean isPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isPlaying = false;
                }
                // Read before playlist changes, because getRepeatMode and getShuffleMode can fall
                // back to the current playlist; the loaded list then takes these modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist targetList = Audio542026_PlaylistManager.getCurrentPlaylist();
                if (targetList != null) {
                    playlist = targetList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateNowPlayingUi();
                    // A paused track on this list gets the blinking time back after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the playlist manager expanded a new playlist for us
                boolean isPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    isPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist targetList = Audio542026_PlaylistManager.getCurrentPlaylist();
                if (targetList != null) {
                    playlist = targetList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The progress indicator is hidden even when getCurrentPlaylist() returned null, so
                // a failed expansion does not leave the spinner running.
                hideRefreshProgress();
            }
            else if ("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.miritix.shaniatwain.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name the enum lacks, so the manager must send
                    // names of ManagerStatus constants.
                    ManagerStatus status = ManagerStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is always true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write settings permission
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) (getSystemService(TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, a device
        // with no phone radio, disables the ringtone action.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getSoundTypeName(int typeOfSound) {
        String rslt = null;
        switch (typeOfSound) {

            case RingtoneManager.TYPE_RINGTONE:
                rslt = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                rslt = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                rslt = getString(R.string.alarm_sound);
                break;

            default:
                // Callers pass only the three RingtoneManager constants above; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + typeOfSound);
        }

        return rslt;
    }

    private void setAsSound(int listIndex, int typeOfSound) {

        // The checks run in order: storage mounted, playlist present, valid item, not a live
        // stream, and telephony for ringtones. Each failure shows a toast and stops. Otherwise
        // SetRingtoneService does the work with the item, the playlist folder and the type, and
        // reports back by local broadcast.
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(typeOfSound)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
        else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(typeOfSound)),
                    Toast.LENGTH_LONG).show();
        }
        else if (! hasTelephony() && typeOfSound == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        }
        else {
            Intent setRtIntent = new Intent(Audio542026.this, SetRingtoneService.class);
            setRtIntent.putExtra("com.miritix.shaniatwain.SetRingtoneService.AUDIO_ITEM", item);
            setRtIntent.putExtra("com.miritix.shaniatwain.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setRtIntent.putExtra("com.miritix.shaniatwain.SetRingtoneService.RINGTONE_TYPE", typeOfSound);
            startService(setRtIntent);
        }
    }

    private void requestWriteSettingsPermission(int typeOfSound, int listIndex) {
        // The request is stored before the dialog appears, so onActivityResult can resume it after
        // the system screen returns with code 50.
        pendingPermissionType = typeOfSound;
        pendingTrackIndex = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the system's write-settings page for this
                                // app rather than the general list.
                                intent.setData(Uri.parse("package:com.miritix.shaniatwain"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The
        // separate cancel listener covers back presses and outside taps.
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    private void showToast(String message) {
        // Null or empty messages are skipped. A single Toast is reused, so a new message replaces
        // the old one instead of waiting behind it.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Ask the audio service to play the given track
     * Triggered when playlist item is clicked
     * @param listIndex index of track to play
     */
    private void playTrack(int listIndex) {
        // The playlist's current index moves even when the service is unbound. Playback needs an
        // item from the adapter at that index and a bound service.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        AudioListItemAdapter adapter = (AudioListItemAdapter) recyclerView.getAdapter();
        AudioItem optionItem = (adapter != null) ?
                adapter.getItem(listIndex) : null;
        if (optionItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getActionPlay(),
                    null, this, audioService.getClass());
            intent.putExtra("com.miritix.shaniatwain.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Dropping the view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // once the service is bound, we'll get the current song state
            // via the service connection
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setCurrentTimeText(String text) {
        // Views are found lazily and cached. A missing view makes the call do nothing, so these
        // are safe to call before the controls are inflated.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it can still be saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Example: a title "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)". A
     * shareable item then gets a space and its URL appended. An item with no title uses its URL
     * alone. The result is always wrapped in the listening_to string, including when the item is
     * null.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (item != null &&
                item.title != null && item.title.length() > 0) {

            // start with the song
            title = item.title;
            boolean haveArtist = false, haveAlbum = false, haveYear = false;


            haveArtist = (item.artist != null &&
                    item.artist.length() > 0);
            haveAlbum = (item.album != null &&
                    item.album.length() > 0);
            haveYear = (item.year != null &&
                    item.year.length() > 0);
            if (haveArtist || haveAlbum || haveYear)
            {
                title += " (";
                if (haveArtist) {
                    title += item.artist;
                    if (haveAlbum)
                        title += ", " + item.album;
                    if (haveYear)
                        title += ", " + item.year;
                }
                else if (haveAlbum) {
                    title += item.album;
                    if (haveYear)
                        title += ", " + item.year;
                }
                else if (haveYear) {
                    title += item.year;
                }
                title += ")";
            }
            if (item.isShareable())
            {
                if (title.length() > 0)
                    title += " ";
                title += item.url;
            }
        }
        else if (item != null &&
                item.url != null && item.url.length() > 0) {
            title = item.url;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * True when the list is built and stored through Audio542026_PlaylistManager rather than
     * directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist; refreshPlaylistView
     * and playerConnection both honour it and clear it.
     */
    private boolean pendingRefresh;
    /**
     * Set during a configuration change in onRetainCustomNonConfigurationInstance and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    private void expandPlaylist() {
        // Seeds the manager with a playlist built without tracks, which carries the name, source,
        // modes and owner class. The manager is then asked to rebuild it from the four resource
        // arrays and save it to Audio542026_playlist.json. The result arrives as
        // PLAYLIST_EXPANDED, and the spinner shows until then.
        Intent listIntent = new Intent("com.miritix.shaniatwain.Audio542026.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio542026_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.name = "Audio542026/playlist_2";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio542026_PlaylistManager.setCurrentPlaylist(expander.build());

        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio542026_track_files);
        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio542026_track_titles);
        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio542026_track_descriptions);
        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio542026_track_types);
        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.FILENAME",
                "Audio542026_playlist.json");
        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(listIntent);
        showRefreshProgress();
    }

    private void loadPlaylist(long maxAge) {
        // ask the playlist manager to load the playlist; it broadcasts when it's done
        Intent listIntent = new Intent("com.miritix.shaniatwain.Audio542026.PlaylistManager.action.LOAD",
                null, this,
                Audio542026_PlaylistManager.class);
        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.FILENAME",
                "Audio542026_playlist.json");
        // The age is in milliseconds: DAY_IN_MILLIS is 86,400,000, and onCreate passes 0 while
        // track info is being shown or fetched.
        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(listIntent);
    }

    private void savePlaylist() {
        Intent listIntent = new Intent("com.miritix.shaniatwain.Audio542026.PlaylistManager.action.SAVE",
                null, this,
                Audio542026_PlaylistManager.class);
        listIntent.putExtra("com.miritix.shaniatwain.PlaylistManager.extra.FILENAME",
                "Audio542026_playlist.json");
        // The manager reads the list to save from its static current playlist, so that is set
        // before the SAVE intent is sent.
        Audio542026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(listIntent);
    }

    private SharedPreferences getPrefs() {
        // A fixed file name, so repeat and shuffle choices are shared by every screen that opens
        // this preferences file.
        return getSharedPreferences("com.miritix.shaniatwain.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not a RepeatMode name; OFF is the default when
        // nothing is stored.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Stored under PLAYLIST_MODE, with SEQUENTIAL as the default. valueOf throws for names
        // that ShuffleMode does not define.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The playlist, then the service, then OFF are used only when
        // no preferences object comes back.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reshuffles the local list. The service's list is reshuffled too,
        // unless hasSameOrder says it already matches the local order, so both stay aligned.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist pls = null;
        if (audioService != null) {
            pls = audioService.getPlaylist();
        }
        if (pls != null) {
            pls.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // set up a shuffle list if we have to
                boolean needShuffle = true;
                if (playlist != null) {
                    // see if we have a match
                    if (pls.hasSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle)
                    pls.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // and save in the preferences, since this is a global state item
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service and the local list both receive the mode, since either one may be the list
        // that advances.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // and save in the preferences, since this is a global state item
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE",
                        repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF shows the plain repeat icon in the resting tint. ONE_TRACK shows the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the active defaultColor.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the existing drawable and only switches to the active colour;
            // SEQUENTIAL and anything else reset the icon to the resting tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean rslt = false;
        // Uses matches rather than object identity, so a separate copy of the same list still
        // counts as the one being played.
        if (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist())) {
            rslt = true;
        }
        return rslt;
    }

    private void stopBlinking() {
        // Does nothing until the time view has been found, because the blink runnable only toggles
        // an existing view.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service is on this list. If another list is
        // playing, this screen shows play.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as both click and context-menu
            // listener; later calls only swap the playlist into it.
            recyclerView.setAdapter(new AudioListItemAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio542026));
        } else {
            AudioListItemAdapter adapter = (AudioListItemAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A pending autoplay starts only if the service is stopped, or is paused on another
            // list; && binds tighter than ||. Either way the request is used up. For example,
            // paused on this same list, nothing is started and the paused track stays.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start, and pendingRefresh stays
                // false.
                if (!pendingRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    private void updateNowPlayingUi() {
        // Looked up each time because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // While the service plays this list, the seek bar runs from 0 to the track's duration,
            // the title fills in if it is still empty or shows no_track, and progress polling
            // starts if playback is running. An unprepared track leaves the bar at 0.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service is on this list; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // With no service or another list playing, every control is reset to the idle no-track
            // state and the rows are redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // hands the given playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service's list differs from the current playlist but matches the new one,
                // the position carries over. That is the service's own index if it still points at
                // the playing item, otherwise the playing item's position in newList, found by
                // item and then by URL. A list matching neither returns without updating the
                // service.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.matches(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTracks(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Returns true unless the URI is the one stored in lastBadUrl. A URI stored there is not
     * queried again for live-stream info, and the info dialog shows empty results instead.
     */
    private boolean isDifferentFromLastBad (String url) {
        // A null URL also returns false, so a stream without a URL is never queried.
        return url != null && ! url.equals(lastBadUrl);
    }

    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        // Clearing the fetch state first means that a cancel arriving after this point has no task
        // left to cancel.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Runs on the main thread: the progress dialog is removed, the fields are filled, the
            // info dialog opens at the top, and showingTrackInfo is set true before showDialog so
            // the prepare step fills the views.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setTrackInfo(item, trackResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    // Clears the pending track info fetch once its result is in.
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    // Puts the track info dialog back at its top.
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    private void setTrackInfo(AudioItem item, TrackResult result) {
        String shoutcastInfo;
        // Stream results put the stream title below the item title, separated by two line
        // separators. They also build a five-line block of online status, current and unique
        // listeners, peak listeners, maximum listeners and bitrate. Artist, album and year are
        // always emptied, so those sections stay hidden.
        if (result != null && result != TrackResult.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0 ?
                    item.title + separator + separator + result.getStreamTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True when a spinner was requested before the menu existed; onCreateOptionsMenu shows it
     * then.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    private boolean refreshAvailable;

    // track info dialog support and state vars
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    MetadataTask infoTask;
    boolean showingTrackInfo;
    /**
     * volatile, so a value written off the main thread is seen by the reads made on it.
     */
    volatile String lastBadUrl;

    private void showRefreshProgress() {
        // if the menu isn't ready yet, show the progress once it is
        boolean menuAccessible = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            menuAccessible = false;
        }
        refreshInProgress = menuAccessible;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            // Restores the refresh icon when the menu exists; the pending flag is cleared either
            // way.
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The service is reached through the reference held by ServiceBinder. The UI is
            // refreshed, and blinking resumes if this list is paused. If the service plays a
            // matching non-empty list, that list is adopted here; if it has none, ours is handed
            // over. A pending autoplay or refresh then starts, and the mode indicators are
            // updated.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                if (playingList != null && playingList.size() != 0) {
                    if (playlist.matches(playingList)) {
                        // take over the service's copy of our playlist
                        playlist = playingList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListItemAdapter adapter = (AudioListItemAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                } else {
                    // the service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // kick off the play if we're waiting for the service
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The shared cache file is selected before this screen's own cache file is merged in
            // through mergeAndDelete. A fresh CacheSyncTask then brings the list's cache flags up
            // to date.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio542026_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio542026.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // pendingCacheInfo is dropped along with the binding.
            cacheBound = false;
            pendingCacheInfo = null;
        }
    };
}
