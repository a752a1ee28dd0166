/*
 * Tests each of the three playlist manager IntentServices, one parameterized run per screen, by
 * sending action intents and checking three results: the local broadcasts the manager sends, the
 * STATUS it stores in its shared preferences, and the playlist in its static slot. run registers
 * the recorder before runManager delivers the intents and drains the worker and main loopers, so
 * every broadcast from the run is caught. The slot is read and set by reflection. Every test uses
 * the file list.json in the app's storage. PlaylistTest reuses the static songs helper.
 */
package com.miritix.shaniatwain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The three playlist managers, each run as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix for extra keys such as FILENAME, STATUS and FILES_RES_ID, used both on requests and
	 * on the broadcasts read back.
	 */
	private static final String EXTRA = "com.miritix.shaniatwain.PlaylistManager.extra.";
	private static final String FILE = "list.json";

	/**
	 * Each Object[] holds the one constructor argument, and "{0}" names the run after that screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[] {"Audio541676"}, new Object[] {"Audio541900"},
				new Object[] {"Audio542026"});
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final String screen;
	private final Class<?> manager;
	/** The manager's static playlist slot. */
	private final String slot;

	public PlaylistManagerTest(String screen) throws Exception {
		this.screen = screen;
		// For example "Audio541900" gives com.miritix.shaniatwain.Audio541900_PlaylistManager; a
		// missing class throws and fails that run.
		manager = Class.forName("com.miritix.shaniatwain." + screen + "_PlaylistManager");
		// Only the Audio541676 manager keeps its playlist in loadedPlaylist; the other two use
		// currentPlaylist.
		slot = screen.equals("Audio541676") ? "loadedPlaylist" : "currentPlaylist";
	}

	/** Delivers the intents to a new manager as Android does and waits for its worker thread. */
	static void runManager(Class<?> managerClass, Intent... intents) {
		IntentService service = Robolectric.buildIntentService(managerClass.asSubclass(IntentService.class))
				.create().get();
		for (int i = 0; i < intents.length; i++) {
			// Start ids count from 1. All intents are handed over before any queued work is run,
			// so the cancel tests get CANCEL and then LOAD in that order.
			service.onStartCommand(intents[i], 0, i + 1);
		}
		// Runs the queued work on the service's own looper, read by reflection, then idles the
		// main looper so that local broadcasts posted there reach their receivers.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records the local broadcasts with the given actions, as the screens register for them. */
	static List<Intent> record(Context context, String prefix, String... names) {
		final List<Intent> received = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String name : names) {
			// For example "com.miritix.shaniatwain.Audio541676.PlaylistManager." plus "broadcast."
			// plus "ERROR".
			filter.addAction(prefix + "broadcast." + name);
		}
		// An intent matches only if each of its categories is in the filter, so this admits
		// broadcasts tagged with the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Returned empty; it fills as broadcasts are delivered on the main looper.
		return received;
	}

	static Playlist songs(Context context) {
		// Every screen's tests use the Audio541676 arrays here.
		Playlist.Builder builder = new Playlist.Builder(context).addTracks(context,
				R.array.Audio541676_track_files, R.array.Audio541676_track_titles,
				R.array.Audio541676_track_descriptions, R.array.Audio541676_track_types);
		builder.name = "Audio541676/playlist_0";
		return builder.build();
	}

	private Intent request(String action) {
		// Explicit intent to the manager class, e.g. action
		// "...Audio542026.PlaylistManager.action.EXPAND", always naming list.json.
		return new Intent("com.miritix.shaniatwain." + screen + ".PlaylistManager.action." + action,
				null, context, manager).putExtra(EXTRA + "FILENAME", FILE);
	}

	/** Runs the requests and gives each broadcast as its name and, when it has one, its status. */
	private List<String> run(Intent... intents) {
		// Registered before runManager so nothing sent during the run is missed.
		List<Intent> received = record(context, "com.miritix.shaniatwain." + screen + ".PlaylistManager.",
				"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
		runManager(manager, intents);
		List<String> names = new ArrayList<String>();
		for (Intent intent : received) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			// The greedy pattern strips up to the last dot: "...broadcast.PLAYLIST_NOT_LOADED"
			// with status "STALE" gives "PLAYLIST_NOT_LOADED STALE".
			names.add(intent.getAction().replaceFirst(".*\\.", "") + (status != null ? " " + status : ""));
		}
		return names;
	}

	private String status() {
		// Mode 0 is MODE_PRIVATE; the preferences file is named after the manager.
		return context.getSharedPreferences("com.miritix.shaniatwain." + screen + ".PlaylistManager", 0)
				.getString("STATUS", null);
	}

	private Playlist held() {
		// Null when the manager holds no playlist.
		return ReflectionHelpers.getStaticField(manager, slot);
	}

	/** The playlist saved in the app's file of that name. */
	static Playlist saved(Context context, String file) throws Exception {
		// open must come before readPlaylist; it throws FileNotFoundException for a missing file.
		Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
		store.open(context, file);
		return store.readPlaylist(context);
	}

	@Test
	public void loadReadsAFreshFile() throws Exception {
		Playlist songs = songs(context);
		new Playlist.PlaylistFileStore(songs).save(context, FILE);

		assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(request("LOAD")));
		assertEquals("FRESH", status());
		assertTrue(held().isIdentical(songs));
	}

	@Test
	public void loadLeavesAStaleFileUnread() throws Exception {
		new Playlist.PlaylistFileStore(songs(context)).save(context, FILE);
		// Backdates the file by two days (2 × 86400000 ms); the manager then reports STALE instead
		// of loading it.
		context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(request("LOAD")));
		assertEquals("STALE", status());
	}

	@Test
	public void loadReportsAMissingFile() {
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(request("LOAD")));
		assertEquals("NOT_FOUND", status());
	}

	@Test
	public void expandReplacesTheLinkAndSavesTheResult() throws Exception {
		Playlist.Builder seed = new Playlist.Builder(context);
		seed.name = "Audio542026/playlist_0";
		// An empty playlist named for the Audio542026 screen, for EXPAND to fill.
		ReflectionHelpers.setStaticField(manager, slot, seed.build());
		// The expansion fetches the link in the track arrays from this server; stopping it in
		// finally frees port 8000 for later tests.
		MediaServer server = MediaServer.start(8000);
		try {
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(request("EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio542026_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio542026_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio542026_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio542026_track_types)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
		} finally {
			server.stop();
		}
		assertEquals("SAVED", status());
		// One kept track plus three entries from the link; index 3 is the last of these.
		assertEquals(4, held().size());
		assertEquals("http://localhost:8000/media/remote03.wav", held().getUrl(3));
		assertTrue(saved(context, FILE).isIdentical(held()));
	}

	@Test
	public void saveWritesTheHeldPlaylist() throws Exception {
		ReflectionHelpers.setStaticField(manager, slot, songs(context));

		assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(request("SAVE")));
		assertEquals("SAVED", status());
		assertTrue(saved(context, FILE).isIdentical(held()));
	}

	@Test
	public void cancelReportsTheQueuedLoadCancelled() throws Exception {
		new Playlist.PlaylistFileStore(songs(context)).save(context, FILE);
		// Cleared so the final null check shows that the cancelled load stored nothing.
		ReflectionHelpers.setStaticField(manager, slot, null);

		// CANCEL goes in ahead of LOAD: one ERROR with CANCELLED_LOADING and no PLAYLIST_LOADED.
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(request("CANCEL"), request("LOAD")));
		assertEquals("CANCELLED_LOADING", status());
		assertEquals(null, held());
	}

	@Test
	public void cancelReportsTheQueuedExpandCancelledOnce() {
		ReflectionHelpers.setStaticField(manager, slot, songs(context));

		// Exactly one broadcast is expected for the cancelled expansion.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(request("CANCEL"), request("EXPAND")));
		assertEquals("CANCELLED_EXPANDING", status());
	}
}
