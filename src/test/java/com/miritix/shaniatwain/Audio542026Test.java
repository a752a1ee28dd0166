/*
 * Exercises the playlist screen that expands a server playlist, recording the playlist manager's
 * local broadcasts to check the order of load, expand and save. Each broadcast is also marked with
 * whether the toolbar's refresh indicator was showing when it arrived. Tests open the screen as
 * the launcher does, reach rows by scrolling them into view, and drive the toolbar menu by item id
 * and each row's context menu by group. Around those actions they check sharing, playback, track
 * info for a stream, an asset and a remote file, the download cache's copy of a row, and the
 * shuffle and repeat controls. The receiver registered in setUp fills seen for the whole test, so
 * tests clear it before the step they check.
 */
package com.miritix.shaniatwain;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio542026Test {
	/**
	 * Prefix of each playlist manager broadcast action; the receiver strips it and keeps only the
	 * event name.
	 */
	private static final String MANAGER = "com.miritix.shaniatwain.Audio542026.PlaylistManager.broadcast.";
	private static final String MEDIA = "http://localhost:8000/media/";
	/**
	 * The titles the server playlist shows, in order, both after a fresh expand and after loading
	 * the saved file.
	 */
	private static final List<String> ROWS = asList("Remote Two", "remote01", "remote02", "remote03");

	@ClassRule
	public static final ExternalResource SERVER = Host.mediaServer();

	private final Application app = RuntimeEnvironment.getApplication();
	/** The playlist manager's broadcasts by name, marked when the refresh progress shows. */
	private final List<String> seen = new ArrayList<String>();
	private Host host;
	private ActivityController<Audio542026> controller;
	private Audio542026 activity;

	@Before
	public void setUp() {
		host = new Host();
		// Only these five manager events are recorded; any other action does not match the filter.
		IntentFilter filter = new IntentFilter();
		for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR")) {
			filter.addAction(MANAGER + name);
		}
		// An intent matches a filter only if the filter holds every category the intent carries,
		// so adding the default category lets broadcasts carrying it still be recorded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The check runs inside onReceive, so it captures the toolbar's state at the
				// moment each broadcast arrives rather than after the test has settled.
				MenuItem refresh = menu().findItem(R.id.refresh);
				seen.add(intent.getAction().substring(MANAGER.length())
						+ (refresh != null && refresh.getActionView() != null ? " refreshing" : ""));
			}
		}, filter);
	}

	/** Starts the screen as the launcher does and lets it settle. */
	private void open() {
		// setup() brings the activity through create, start and resume; host.settle() then lets
		// the playlist manager's work and its broadcasts finish.
		controller = Robolectric.buildActivity(Audio542026.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio542026.class)).setup();
		activity = controller.get();
		host.settle();
	}

	private Menu menu() {
		// The screen's menu lives on its Toolbar, so items are looked up there rather than through
		// the activity's options menu.
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private void choose(int id) {
		// Performs the item as a tap would, then settles so its effects and broadcasts land before
		// the test asserts.
		menu().performIdentifierAction(id, 0);
		host.settle();
	}

	private View row(int index) {
		// scrolled to, as a user does; the next frame lays it out
		activity.recyclerView.scrollToPosition(index);
		// 20 ms of looper time lets the next frame lay the row out; without it,
		// findViewHolderForAdapterPosition returns null for a row that was off screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return activity.recyclerView.findViewHolderForAdapterPosition(index).itemView;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Counts by the adapter and scrolls each row into view in turn, so rows below the visible
		// area are read too.
		for (int i = 0; i < activity.recyclerView.getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	/** Selects the item of the group in the context menu the row builds, as a long press does. */
	private void select(int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// The row's view fills the builder as a long press would, without showing a popup.
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				activity.onContextItemSelected(menu.getItem(i));
				host.settle();
				return;
			}
		}
		// Fails the test rather than doing nothing when the row offers no item of that group.
		fail("row " + index + " offers no item of group " + group);
	}

	/** The text the view shows in the dialog, or null when it is hidden. */
	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private Dialog trackInfo(int index) {
		select(index, 6);
		// Returns the latest dialog Robolectric recorded; there is no reset here, so after a
		// refused request this can still be an earlier dialog.
		return ShadowDialog.getLatestDialog();
	}

	/** Saves the screen's playlist file with the tracks (type, address pairs), as a last run did. */
	private void saveList(String... tracks) throws Exception {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.name = "Audio542026/playlist_2";
		// Arguments come in pairs of type then address, and i / 2 numbers the tracks. For example
		// ("STREAM", a, "ASSET", b, "FILE", c) gives the titles "Title 0", "Title 1" and "Title
		// 2"; an odd count throws on tracks[i + 1].
		for (int i = 0; i < tracks.length; i += 2) {
			builder.trackTypes.add(tracks[i]);
			builder.files.add(tracks[i + 1]);
			builder.titles.add("Title " + i / 2);
			builder.descriptions.add("About " + i / 2);
		}
		// The same file name the screen loads from, so the next open() finds this list.
		new Playlist.PlaylistFileStore(builder.build()).save(app, "Audio542026_playlist.json");
	}

	private String shared() {
		// Reads and consumes the next started activity's EXTRA_TEXT, so each share has to be read
		// once and in order.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensByExpandingTheServerPlaylistWhenNothingIsSaved() {
		open();

		// With nothing saved, the load fails, the server playlist is expanded while the refresh
		// indicator shows, and the result is then saved.
		assertEquals(asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED refreshing", "PLAYLIST_SAVED"), seen);
		assertEquals(ROWS, titles());
	}

	@Test
	public void refreshExpandsAgainAndSaves() {
		open();
		// Drops the broadcasts from opening, so only those of the refresh are checked.
		seen.clear();

		choose(R.id.refresh);

		assertEquals(asList("PLAYLIST_EXPANDED refreshing", "PLAYLIST_SAVED"), seen);
		assertEquals(ROWS, titles());
	}

	@Test
	public void savesAtStopAndLoadsTheFreshFileOnTheNextStart() {
		open();
		seen.clear();
		// Stopping sends a single save; destroying adds no further broadcast.
		controller.pause().stop().destroy();
		host.settle();
		assertEquals(asList("PLAYLIST_SAVED"), seen);
		seen.clear();

		open();

		// The file saved at stop now loads, so no expand happens, and the loaded list is saved
		// again.
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
		assertEquals(ROWS, titles());
	}

	@Test
	public void tapPlaysTheRow() {
		open();

		// Row 2 is "remote02" per ROWS; tapping it starts playback and makes the pause control
		// visible.
		row(2).performClick();
		host.settle();

		assertTrue(host.audio.isPlaying());
		assertEquals("remote02", host.audio.getCurrentItem().title);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void sharesARowAndWhatIsPlaying() {
		open();

		// Group 4 on row 0 shares that row: its title "Remote Two" together with its file,
		// remote02.wav.
		select(0, 4);
		assertEquals("Listening to Remote Two " + MEDIA + "remote02.wav", shared());

		row(1).performClick();
		host.settle();
		// With row 1 playing, the toolbar's share item uses the service's now-playing text and the
		// playing file, remote01.wav.
		choose(R.id.share);
		assertEquals("Listening to " + host.audio.getNowPlayingText() + " " + MEDIA + "remote01.wav",
				shared());
	}

	@Test
	public void showsTrackInfoThroughEachHelper() throws Exception {
		// Three tracks: a stream at index 0, an asset that cannot be opened at 1, and a remote
		// file at 2; only the remote file has tags.
		saveList("STREAM", "http://localhost:8000/stream", "ASSET", "audio/missing.wav",
				"FILE", MEDIA + "remote01.wav");
		ShadowMediaMetadataRetriever.addMetadata(MEDIA + "remote01.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(MEDIA + "remote01.wav",
				MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();

		// a live stream: its server's statistics
		Dialog dialog = trackInfo(0);
		// The stream's statistics come from the server behind the stream address.
		assertTrue(shown(dialog, R.id.shoutcast_text).startsWith("The stream is on the air"));
		assertNull(shown(dialog, R.id.artist_text));

		// a remote file: its tags
		dialog = trackInfo(2);
		assertEquals("Title 2", shown(dialog, R.id.title_text));
		assertEquals("The Band", shown(dialog, R.id.artist_text));
		assertEquals("1999", shown(dialog, R.id.year_text));
		assertNull(shown(dialog, R.id.shoutcast_text));

		// an asset that cannot be opened: the title and description only
		dialog = trackInfo(1);
		assertEquals("Title 1", shown(dialog, R.id.title_text));
		assertEquals("About 1", shown(dialog, R.id.description_text));
		assertNull(shown(dialog, R.id.artist_text));
		assertNull(shown(dialog, R.id.year_text));

		// no network: a toast, no query
		dialog.dismiss();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// The network is gone, so this info request is refused with a toast instead of a dialog.
		select(2, 6);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// The earlier dialog was dismissed before the request, so this shows the refused request
		// did not bring a dialog back.
		assertFalse(dialog.isShowing());
		// A null task means no info query was started.
		assertNull(activity.infoTask);
	}

	@Test
	public void aStreamWhoseStatisticsCannotBeReadIsNotQueriedAgain() throws Exception {
		// Track info on this stream fails, and the screen records the stream's URL as lastBadUrl.
		saveList("STREAM", "http://localhost:1/stream");
		open();

		assertNull(shown(trackInfo(0), R.id.shoutcast_text));
		assertEquals("http://localhost:1/stream", activity.lastBadUrl);

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(0).createContextMenu(menu);
		// Selects the row menu's first item straight away, without settling; for the remembered
		// URL no info task is started.
		activity.onContextItemSelected(menu.getItem(0));
		assertNull(activity.infoTask);
	}

	@Test
	public void downloadsAndDeletesARowsCopy() {
		open();
		String url = MEDIA + "remote01.wav";

		// Group 12 downloads the row's file into the cache, and the settle inside select lets it
		// finish, so the copy is on disk.
		select(1, 12);
		CacheItem item = host.cache.getCacheItem(url);
		assertTrue(item.cached);
		File copy = new File(host.cache.getFilePath(item.fileName));
		assertTrue(copy.exists());

		// Group 19 deletes the copy and clears the entry's cached flag.
		select(1, 19);
		assertFalse(host.cache.getCacheItem(url).cached);
		assertFalse(copy.exists());
	}

	@Test
	public void aCopyGoneFromDiskIsNoLongerCachedAtTheNextStart() {
		open();
		String url = MEDIA + "remote01.wav";
		select(1, 12);
		// Removes the copy directly from disk, leaving the entry still marked as cached.
		new File(host.cache.getFilePath(host.cache.getCacheItem(url).fileName)).delete();

		// Stopping and then restarting and resuming the screen finds the entry without its file,
		// and it is no longer reported as cached.
		controller.pause().stop();
		host.settle();
		controller.restart().resume();
		host.settle();

		assertFalse(host.cache.getCacheItem(url).cached);
	}

	@Test
	public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() {
		open();

		// Each indicator tap changes the mode in the audio service and confirms it with a toast.
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());

		// The menu items set the modes directly, replacing what the indicators chose: repeat one
		// becomes all, and shuffle becomes sequential.
		choose(R.id.repeat_mode_all);
		choose(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
	}
}
