/*
 * Drives the radio screen through the launcher intent under Robolectric and checks its rows, row
 * menu, playback and track-info dialog against the class-wide media server and a Host made fresh
 * for each test. Tests open the screen and then act on rows through the context menu a long press
 * would build. Menu items are found by group id, so the checks follow what each row offers in its
 * current playback state. Track info is read from the latest dialog after picking group 6. Actions
 * are followed by settling the host and the main looper, so queued work and layout finish before
 * anything is asserted, and a test that needs particular tracks writes the screen's playlist file
 * before opening.
 */
package com.miritix.shaniatwain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mediaserver.MediaServer;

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

/** The radio screen, launched as Android launches it, its media on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Audio541900Test {
	/**
	 * The file the screen loads its playlist from and saves it to; tests write it first, or delete
	 * it to force the screen to rebuild the list.
	 */
	private static final String FILE = "Audio541900_playlist.json";
	private static final String REMOTE = "http://localhost:8000/media/remote03.wav";

	private final Context context = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio541900> controller;
	private Audio541900 activity;

	/**
	 * A class rule, so one media server serves every test in the class instead of being started
	 * for each.
	 */
	@ClassRule
	public static final ExternalResource SERVER = Host.mediaServer();

	@Before
	public void setUp() {
		// A fresh Host per test, so audio and cache state left by one test does not reach the
		// next.
		host = new Host();
	}

	/** Launches the screen by the manifest's launcher intent and lets it settle. */
	private RecyclerView open() {
		// Setting the explicit class together with MAIN and LAUNCHER gives the screen the same
		// action and category it receives when started from the launcher.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(context, Audio541900.class.getName());
		// setup() takes the activity through create, start, post-create and resume and makes it
		// visible before returning.
		controller = Robolectric.buildActivity(Audio541900.class, launcher).setup();
		activity = controller.get();
		settle();
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** Settles, then lets a frame lay the views out. */
	private void settle() {
		host.settle();
		// Moves the main looper clock on by 100 ms, so posted layout passes run and the
		// RecyclerView has children to read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// Returns null for a hidden view, so asserting null checks that the view is not shown, not
		// that its text is empty.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	private static List<String> rows(RecyclerView list) {
		List<String> titles = new ArrayList<String>();
		// Reads only the children currently attached to the list, not every adapter item, so the
		// result holds just the rows on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(text(list.getChildAt(i), R.id.title));
		}
		return titles;
	}

	/** The context menu the row builds on a long press. */
	private ContextMenuBuilder menu(int row) {
		View view = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row);
		// The builder collects whatever the row's context menu creator adds, the same items a long
		// press would show, without opening any popup.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		return menu;
	}

	/** The groups of the items that the row's context menu offers, in order. */
	private List<Integer> groups(int row) {
		ContextMenuBuilder menu = menu(row);
		List<Integer> groups = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Picks the item of the given group from the row's context menu. */
	private void choose(int row, int group) {
		ContextMenuBuilder menu = menu(row);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The first item with the group wins; matching by group id rather than by position
			// keeps the helper independent of item order.
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
				return;
			}
		}
		// Fails the test when the row does not offer that action in its current state, e.g. group
		// 16 on a stopped row, whose menu is [6, 14].
		throw new AssertionError("no item of group " + group);
	}

	/** Asks for a row's track info and gives the info dialog's view, or null when none shows. */
	private View trackInfo(int row) {
		// Clears any dialog recorded by an earlier call, so getLatestDialog cannot return an old
		// one.
		ShadowDialog.reset();
		choose(row, 6);
		settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null both when no dialog was created and when one exists but is no longer showing; the
		// no-network test relies on this.
		return dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.scrollview) : null;
	}

	/** Saves a playlist of one track of the given type, for the screen to load. */
	private void saveList(String url, String type) throws Exception {
		// This name matches the id that the first test expects on the playlist the screen rebuilds
		// and saves.
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.name = "Audio541900/playlist_1";
		builder.files.add(url);
		builder.titles.add("Saved");
		builder.descriptions.add("A saved track.");
		builder.trackTypes.add(type);
		// Written through the same file store the screen reads, under FILE, and before open() is
		// called.
		new Playlist.PlaylistFileStore(builder.build()).save(context, FILE);
	}

	@Test
	public void opensTheSavedPlaylistOrBuildsItFromTheTrackArrays() throws Exception {
		// First pass: a saved file with one track takes precedence over the track arrays, so the
		// list shows only "Saved".
		saveList(REMOTE, "FILE");
		assertEquals(Arrays.asList("Saved"), rows(open()));
		// Destroying the first activity and settling lets any work it posted finish before the
		// file is deleted.
		controller.pause().stop().destroy();
		settle();

		// With no file present, the screen builds its two rows from its resource arrays and then
		// writes them out, as the next two assertions read back.
		context.deleteFile(FILE);
		assertEquals(Arrays.asList("Live Radio", "Remote Three"), rows(open()));
		assertEquals("Audio541900/playlist_1", PlaylistManagerTest.saved(context, FILE).id);
		assertEquals(2, PlaylistManagerTest.saved(context, FILE).size());
	}

	/**
	 * The row menu offers only the items this screen handles (track info and the player's; no
	 * download cache items), and each has its effect.
	 */
	@Test
	public void aTapPlaysTheRowAndEachItemOfTheRowMenuHasItsEffect() throws Exception {
		RecyclerView list = open();
		// On a stopped row only group 6 and group 14 are offered; the later steps show that 14
		// starts playback.
		assertEquals(Arrays.asList(6, 14), groups(1));
		list.getChildAt(1).performClick();
		settle();
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
		assertEquals(REMOTE, host.audio.getCurrentItem().url);
		assertEquals(context.getString(R.string.status_playing), text(list.getChildAt(1), R.id.status));

		// While playing, 14 gives way to 16 and 17. Choosing 16 pauses and brings 15 in its place,
		// 15 resumes, and 17 stops and returns the menu to [6, 14].
		assertEquals(Arrays.asList(6, 16, 17), groups(1));
		choose(1, 16);
		settle();
		assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
		assertEquals(Arrays.asList(6, 15, 17), groups(1));
		choose(1, 15);
		settle();
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
		choose(1, 17);
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
		assertEquals(Arrays.asList(6, 14), groups(1));
		choose(1, 14);
		settle();
		assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

		// Pausing and stopping the screen saves the playlist, and the saved current index is 1,
		// the row that was tapped.
		controller.pause().stop();
		settle();
		assertEquals(1, PlaylistManagerTest.saved(context, FILE).getCurrentIndex());
	}

	@Test
	public void trackInfoOfTheLiveStreamShowsItsStatistics() {
		open();
		// Row 0 is the live stream built from the track arrays.
		View dialog = trackInfo(0);
		assertTrue(text(dialog, R.id.title_text).startsWith("Live Radio\n\n"));
		// Each line is built from the same string resources the screen uses, with zero for every
		// listener count. replaceFirst drops the last line of the statistics text, which this
		// assertion leaves unchecked.
		assertEquals(context.getString(R.string.metadata_status_online) + "\n"
				+ context.getString(R.string.metadata_current_listeners, 0, 0) + "\n"
				+ context.getString(R.string.metadata_peak_listeners, 0) + "\n"
				+ context.getString(R.string.metadata_max_listeners, MediaServer.MAX_LISTENERS),
				text(dialog, R.id.shoutcast_text).replaceFirst("\n[^\n]*$", ""));
		assertEquals(null, text(dialog, R.id.artist_text));
		assertEquals("The server's live stream.", text(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() {
		// Tags are registered for the remote URL before the screen opens, so the retriever returns
		// them when the info is read.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		View dialog = trackInfo(1);
		assertEquals("Remote Three", text(dialog, R.id.title_text));
		assertEquals("The Band", text(dialog, R.id.artist_text));
		// No album tag was registered, so the album view is hidden.
		assertEquals(null, text(dialog, R.id.album_text));
		assertEquals("1999", text(dialog, R.id.year_text));
		assertEquals(null, text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItem() throws Exception {
		// An asset path that cannot be opened yields no tags, so the dialog falls back to the
		// playlist item's own title and description.
		saveList("audio/missing.wav", "ASSET");
		open();
		View dialog = trackInfo(0);
		assertEquals("Saved", text(dialog, R.id.title_text));
		assertEquals("A saved track.", text(dialog, R.id.description_text));
		assertEquals(null, text(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoWithoutANetworkShowsAToast() {
		open();
		// Removing the active network after the screen is open makes the next info request fail
		// before any dialog appears.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		assertEquals(null, trackInfo(0));
		assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** Statistics that cannot be read (-1, -3) are not asked for again; an HTTP error (-2) is. */
	@Test
	public void aStreamWhoseStatisticsAreNotStatisticsIsNotQueriedAgain() throws Exception {
		// Counts every request the local server answers, across both phases of the test.
		AtomicInteger asked = new AtomicInteger();
		// A one-element array lets the handler lambda read a status that the test changes later.
		int[] status = {500};
		// Port 0 lets the system pick a free loopback port, which is read back below to build the
		// stream URL.
		HttpServer radio = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		radio.createContext("/", exchange -> {
			asked.incrementAndGet();
			byte[] page = "<html><body>off the air</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status[0], page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		radio.start();
		try {
			saveList("http://localhost:" + radio.getAddress().getPort() + "/stream", "STREAM");
			open();
			// Both requests answered with status 500 reach the server, so asked is 2: an HTTP
			// error is queried again on the next request.
			for (int i = 0; i < 2; i++) {
				assertEquals(null, text(trackInfo(0), R.id.shoutcast_text));
			}
			assertEquals(2, asked.get());

			// With status 200 the body is still the HTML page, not statistics. The first request
			// raises asked to 3 and the second sends nothing, so it stays at 3.
			status[0] = 200;
			for (int i = 0; i < 2; i++) {
				View dialog = trackInfo(0);
				assertEquals("Saved", text(dialog, R.id.title_text));
				assertEquals(null, text(dialog, R.id.shoutcast_text));
			}
			assertEquals(3, asked.get());
		} finally {
			// Stopping with no delay inside finally frees the port even when an assertion fails.
			radio.stop(0);
		}
	}
}
