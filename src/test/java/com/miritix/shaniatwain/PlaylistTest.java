/*
 * Tests Playlist's parts directly: the expander fetching linked playlists from the media server,
 * the file store's round trip and cancel, and track navigation under each repeat mode and shuffle.
 * One server runs for the whole class. The navigation tests rely on the Songs arrays giving four
 * tracks, indices 0 to 3.
 */
package com.miritix.shaniatwain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Starts the server once before the first test and stops it after the last.
	 */
	@ClassRule
	public static final ExternalResource SERVER = Host.mediaServer();

	private final Context context = RuntimeEnvironment.getApplication();

	/** The Songs screen's track arrays as a playlist: its link stays a track of its own. */
	private Playlist songs(Playlist.RepeatMode repeatMode) {
		// Each call builds a new playlist, so tests can change it freely.
		Playlist songs = PlaylistManagerTest.songs(context);
		songs.repeatMode = repeatMode;
		return songs;
	}

	@Test
	public void expansionReplacesEachLinkByItsEntries() {
		String[] files = context.getResources().getStringArray(R.array.Audio542026_track_files);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		Playlist p = expander.expand(files,
				context.getResources().getStringArray(R.array.Audio542026_track_titles),
				context.getResources().getStringArray(R.array.Audio542026_track_descriptions),
				context.getResources().getStringArray(R.array.Audio542026_track_types)).build();

		assertTrue(Playlist.isExpandable(context, R.array.Audio542026_track_types, R.array.Audio542026_track_files));
		// files[0] stays as it is, and the link at files[1] is replaced by its three entries;
		// sourceUrl keeps that link.
		assertEquals(Arrays.asList(files[0],
				"http://localhost:8000/media/remote01.wav",
				"http://localhost:8000/media/remote02.wav",
				"http://localhost:8000/media/remote03.wav"), p.files);
		assertEquals("remote01", p.getItem(1).title);
		assertEquals(AudioItem.TrackType.FILE, p.getItem(1).type);
		assertEquals("id", p.id);
		assertEquals(files[1], p.sourceUrl);
	}

	@Test
	public void plsEntryOfLengthMinusOneIsALiveStream() {
		// A .pls entry of length -1 becomes a live stream, titled description then title: "Live" +
		// " " + "Radio".
		Playlist p = new Playlist.PlaylistExpander("id", "name").expand(
				new String[] {"http://localhost:8000/media/radio.pls"}, new String[] {"Radio"},
				new String[] {"Live"}, new String[] {"FILE"}).build();

		assertEquals(Arrays.asList("http://localhost:8000/stream"), p.files);
		assertEquals("Live Radio", p.getItem(0).title);
		assertTrue(p.getItem(0).type.isLiveStream());
	}

	@Test
	public void unreachableLinkFailsTheExpansion() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
		// The server answers 404 for missing.m3u, and that one failure voids the whole expansion
		// even though the second file is reachable.
		expander.expand(new String[] {"http://localhost:8000/media/missing.m3u", "http://localhost:8000/media/remote01.wav"},
				new String[] {"a", "b"}, new String[] {"", ""}, new String[] {"M3U", "FILE"});

		assertNull(expander.build());
		assertFalse(expander.isRunning());
	}

	@Test
	public void fileStoreRoundTrip() throws Exception {
		Playlist p = songs(Playlist.RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(2);
		new Playlist.PlaylistFileStore(p).save(context, "round.json");

		Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
		store.open(context, "round.json");
		// open sets lastModified from the file before anything is read.
		assertTrue(store.lastModified > 0);
		Playlist read = store.readPlaylist(context);

		assertTrue(read.isIdentical(p));
		assertEquals(2, read.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
	}

	@Test(expected = FileNotFoundException.class)
	public void openingAMissingFileThrowsFileNotFound() throws Exception {
		new Playlist.PlaylistFileStore().open(context, "absent.json");
	}

	@Test
	public void cancelledStoreReadsNothing() throws Exception {
		new Playlist.PlaylistFileStore(songs(Playlist.RepeatMode.OFF)).save(context, "c.json");
		Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
		store.open(context, "c.json");
		// Set after open and before the read, so readPlaylist sees a cancelled store.
		store.state = Playlist.PlaylistFileStore.LoadState.CANCELLED;

		assertNull(store.readPlaylist(context));
		assertTrue(store.isCancelled());
	}

	@Test
	public void repeatOffStopsAtBothEnds() {
		Playlist p = songs(Playlist.RepeatMode.OFF);
		// Index 3 is the last of the four tracks.
		p.setCurrentIndex(3);
		assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(3, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.previous());
		assertEquals(0, p.getCurrentIndex());
	}

	@Test
	public void repeatOneReplaysOnlyAtTheEndOfATrack() {
		Playlist p = songs(Playlist.RepeatMode.ONE_TRACK);
		p.setCurrentIndex(2);
		// ONE_TRACK: a track ending replays index 2 and returns true; MANUAL moves on to 3, and
		// from the last track it returns false.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(3, p.getCurrentIndex());
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void repeatAllWrapsAtBothEnds() {
		Playlist p = songs(Playlist.RepeatMode.ALL_TRACKS);
		p.setCurrentIndex(3);
		// ALL_TRACKS wraps 3 to 0 going forward and 0 back to 3 going backward.
		assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.previous());
		assertEquals(3, p.getCurrentIndex());
	}

	@Test
	public void shuffleStartsAtTheCurrentTrackAndPlaysEachOnce() {
		Playlist p = songs(Playlist.RepeatMode.OFF);
		p.setCurrentIndex(1);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The mode must be set before shuffle(); the current track 1 stays first in the new order.
		p.shuffle();

		Set<Integer> played = new HashSet<Integer>();
		played.add(p.getCurrentIndex());
		// With repeat OFF, next returns false after the last track; each index visited must be
		// new, and all four must be reached.
		while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			assertTrue(played.add(p.getCurrentIndex()));
		}
		assertEquals(4, played.size());
		Playlist copy = songs(Playlist.RepeatMode.OFF);
		// Compared with a fresh unshuffled copy of the same tracks.
		assertFalse(copy.hasSameOrder(p));
		assertNotNull(p.getCurrentItem());
	}
}
