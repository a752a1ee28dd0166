/*
 * Tests AudioService playback by sending it start commands and idling the main looper, with
 * Robolectric's media player shadow timing positions and track ends. setUp takes the service and
 * cache from a fresh Host, starts recording the service's broadcasts, and loads the songs
 * playlist. received() turns that recording into names with their first extra and empties it, so
 * each assertion sees only the broadcasts since the previous call. The tests cover asset and
 * remote tracks, pause, seek and stop, resuming a cached copy, moving through the list, repeat
 * modes at the end of a track, retries on a failing stream, and audio focus changes. The last
 * tests send a play request for a playlist the service must first get its manager to load.
 */
package com.miritix.shaniatwain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix of every action and extra name the service reads.
	 */
	private static final String P = "com.miritix.shaniatwain.";
	/**
	 * The file that the download-and-play tests save songs to and that the playlist manager loads.
	 */
	private static final String SONGS_FILE = "Audio541676_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	private AudioService service;
	private AudioCacheService cache;
	private Playlist songs;
	private List<Intent> broadcasts;

	@Before
	public void setUp() {
		Host host = new Host();
		// Records only these five service broadcasts; tests read them through received().
		broadcasts = PlaylistManagerTest.record(context, P, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
				"POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
		service = host.audio;
		cache = host.cache;
		songs = PlaylistManagerTest.songs(context);
	}

	private static Intent intent(String action) {
		// Every command carries player type 0, and received() skips that extra when naming a
		// broadcast.
		return new Intent(P + "audio.action." + action).putExtra(P + "extra.PLAYER_TYPE", 0);
	}

	private void send(Intent intent) {
		service.onStartCommand(intent, 0, 1);
		// onStartCommand posts its work, so idling the main looper runs it before the test reads
		// any state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(int index) {
		send(intent("PLAY").putExtra(P + "extra.TRACK_INDEX", index));
	}

	private void elapse(int millis) {
		// Moving the looper clock also moves the shadow player's position, so 300 ms after play
		// the position reads 300.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The broadcasts so far, each as its name and its extra; then forgets them. */
	private List<String> received() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			// Keeps only the text after the last dot, so an action ending in ".STATE_CHANGED"
			// becomes "STATE_CHANGED".
			String name = intent.getAction().replaceFirst(".*\\.", "");
			Object extra = intent.getExtras() == null ? null : intent.getExtras().keySet().stream()
					.filter(key -> !key.endsWith("PLAYER_TYPE")).map(intent.getExtras()::get)
					.findFirst().orElse(null);
			// Appends the first extra other than the player type, giving for example
			// "STATE_CHANGED Playing" or "POSITION_CHANGED 500".
			names.add(extra == null ? name : name + " " + extra);
		}
		broadcasts.clear();
		return names;
	}

	private void assertPlaying(String title, int index) {
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// The playlist's own state has to follow the service's state, so both are checked.
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().state);
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(index, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playsAnAssetTrackThenARemoteOne() {
		service.setPlaylist(songs);
		play(0);

		assertPlaying("Track One", 0);
		assertFalse(service.isStreaming());
		// Track One, an asset, plays from a local source and is 1000 ms long here.
		assertEquals(1000, service.getDuration());
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Track One", "TRACK_CHANGED",
				"STATE_CHANGED Preparing", "STATE_CHANGED Playing"), received());

		// Index 2 is a remote URL, so it is streamed.
		play(2);
		assertPlaying("Remote One", 2);
		assertTrue(service.isStreaming());
	}

	@Test
	public void pauseHoldsThePositionAndPlayResumes() {
		service.setPlaylist(songs);
		play(1);
		elapse(300);
		send(intent("PAUSE"));
		// A further 300 ms while paused leaves the position at 300; after resuming, 100 ms more
		// gives 400.
		elapse(300);

		assertEquals(AudioService.PlaybackState.Paused, songs.state);
		assertEquals(300, service.getPosition());
		received();
		play(1);
		// Playing the paused index again only broadcasts Playing, with no track change and no
		// Preparing.
		assertEquals(Arrays.asList("STATE_CHANGED Playing"), received());
		elapse(100);
		assertEquals(400, service.getPosition());
	}

	@Test
	public void seekMovesThePositionAndStopReleasesTheTrack() {
		service.setPlaylist(songs);
		play(0);
		received();
		service.seekTo(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, service.getPosition());
		assertEquals(Arrays.asList("POSITION_CHANGED 500"), received());

		send(intent("STOP"));

		assertTrue(service.isStopped());
		assertEquals(AudioService.PlaybackState.Stopped, songs.state);
		// A position of -1 and a null current item show that no track is loaded after STOP.
		assertEquals(-1, service.getPosition());
		assertNull(service.getCurrentItem());
		assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped"), received());
	}

	@Test
	public void aDownloadedTrackPlaysFromItsCopyWhereItWasLeft() {
		String url = songs.getUrl(2);
		cache.setCurrentFilename("audio_cache.dat");
		AudioCacheMap entries = AudioCacheService.getCache("audio_cache.dat");
		// Marks the remote track as cached, with a file path and a stored position of 400, so
		// playing it uses the local copy.
		entries.setPath(url, entries.createPath(url));
		entries.setCached(url, true);
		cache.setPosition(url, 400);
		service.setPlaylist(songs);

		play(2);
		assertFalse(service.isStreaming());
		assertEquals(400, service.getPosition());
		elapse(100);
		send(intent("PAUSE"));
		// Pausing writes the position back into the cache entry: 400 + 100 = 500.
		assertEquals(500, cache.getCacheItem(url).position);
		play(2);
		elapse(500);
		// After a further 500 ms from 500, the stored position is back to 0.
		assertEquals(0, cache.getCacheItem(url).position);
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylistAndStopAtItsStart() {
		service.setPlaylist(songs);
		// An index of -1 starts the playlist at its first track.
		play(-1);
		assertPlaying("Track One", 0);
		send(intent("NEXT"));
		assertPlaying("Track Two", 1);
		send(intent("PREVIOUS"));
		assertPlaying("Track One", 0);

		// PREVIOUS from index 0 stops playback rather than wrapping to the end.
		send(intent("PREVIOUS"));
		assertTrue(service.isStopped());
	}

	/** The radio screen's playlist: a live stream, then a remote file that ends. */
	private Playlist radio() {
		return new Playlist.Builder(context).addTracks(context,
				R.array.Audio541900_track_files, R.array.Audio541900_track_titles,
				R.array.Audio541900_track_descriptions, R.array.Audio541900_track_types).build();
	}

	/** The end of the playlist's last track: it stops, plays again or wraps to the first. */
	@Test
	public void theEndOfATrackFollowsTheRepeatMode() {
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
				Playlist.RepeatMode.ALL_TRACKS};
		// Expected index once the last track ends: -1 means stopped, 1 plays the same track again,
		// and 0 wraps to the first.
		int[] nextIndex = {-1, 1, 0};
		for (int i = 0; i < modes.length; i++) {
			// STOP comes first, so each mode begins from a stopped service with a fresh playlist.
			send(intent("STOP"));
			service.setPlaylist(radio());
			service.setRepeatMode(modes[i]);
			play(1);
			elapse(1000);

			assertEquals(modes[i].name(), nextIndex[i] < 0, service.isStopped());
			if (nextIndex[i] >= 0) {
				assertEquals(modes[i].name(), nextIndex[i], service.getPlaylist().getCurrentIndex());
				// The next track starts from position 0.
				assertEquals(0, service.getPosition());
			}
		}
	}

	@Test
	public void aFailedStreamIsRetriedThenReported() {
		// Duration -1, with an error scheduled 100 ms into playback; it is registered for the live
		// stream's address, so every attempt fails.
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(-1, 0);
		failing.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/stream"), failing);
		service.setPlaylist(radio());
		play(0);
		elapse(1000);

		assertTrue(service.isStopped());
		assertEquals(3, service.retryCount);
		List<String> names = received();
		// One first attempt plus three retries gives four Preparing broadcasts, and the last
		// broadcast is the error.
		assertEquals(4, names.stream().filter(name -> name.equals("STATE_CHANGED Preparing")).count());
		assertEquals("ERROR Unable to play Live Radio", names.get(names.size() - 1));
	}

	@Test
	public void aTransientFocusLossPausesUntilTheFocusReturns() {
		service.setPlaylist(songs);
		play(0);
		// The listener passed with the service's latest focus request, called directly to deliver
		// focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(
				(AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		// With auto-resume turned off, regaining focus leaves playback paused.
		service.setAutoResume(false);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	/** Sends the PLAY request a screen hands to the download cache, for a playlist not held. */
	private Intent requestDownloadAndPlay() {
		Intent load = Audio541676_PlaylistManager.createLoadIntent(context, SONGS_FILE);
		// Cleared, so getNextStartedService below returns only what this PLAY request starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// The load intent travels as a PendingIntent the service can fire when it does not hold
		// the playlist named by PLAYLIST_ID.
		send(intent("PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", songs.id)
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio541676_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.TITLE", "Track Two")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
		// The service holds no playlist yet; it has started the load and waits for the result.
		assertNull(service.getPlaylist());
		// The started service intent is handed back, so the test can run it through the manager.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
	}

	@Test
	public void downloadAndPlayLoadsThePlaylistThenPlaysTheTrack() throws Exception {
		new Playlist.PlaylistFileStore(songs).save(context, SONGS_FILE);
		// With the file saved, the manager loads it, and the service then plays track 1 from the
		// loaded playlist.
		PlaylistManagerTest.runManager(Audio541676_PlaylistManager.class, requestDownloadAndPlay());

		assertPlaying("Track Two", 1);
		assertEquals(songs.id, service.getPlaylist().id);
	}

	@Test
	public void downloadAndPlayGivesUpWhenThePlaylistDoesNotLoad() throws Exception {
		PlaylistManagerTest.runManager(Audio541676_PlaylistManager.class, requestDownloadAndPlay());
		// With no file the load fails, and the pending request ends with an error naming the
		// requested title.
		assertTrue(received().contains("ERROR Unable to play Track Two"));

		new Playlist.PlaylistFileStore(songs).save(context, SONGS_FILE);
		// A later load succeeds but starts no playback, and the service keeps no playlist, so the
		// failed request is not resumed.
		PlaylistManagerTest.runManager(Audio541676_PlaylistManager.class,
				Audio541676_PlaylistManager.createLoadIntent(context, SONGS_FILE));
		assertTrue(service.isStopped());
		assertNull(service.getPlaylist());
	}
}
