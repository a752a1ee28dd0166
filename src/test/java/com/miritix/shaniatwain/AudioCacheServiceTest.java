/*
 * Tests the audio download cache service, calling it directly or through onStartCommand and
 * recording the local broadcasts of both its file downloader and the cache itself. Each action is
 * followed by host.settle(), so queued downloads, deletions and saves finish before events, entry
 * status and files on disk are checked. Further tests cover saving the cache to its file and
 * loading it into a new service, merging an older cache file, and writing a download to the cache
 * file that was current when it was queued. The last test checks that AudioCacheMap evicts entries
 * beyond its capacity together with their files.
 */
package com.miritix.shaniatwain;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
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

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix shared by action, extra and broadcast names; the receiver strips it from each
	 * action.
	 */
	private static final String APP = "com.miritix.shaniatwain.";
	private static final String URL = "http://localhost:8000/media/remote01.wav";

	@ClassRule
	public static final ExternalResource SERVER = Host.mediaServer();

	private final Application app = RuntimeEnvironment.getApplication();
	/** Local broadcasts seen, without the package prefix; PROGRESS only once, as reads vary. */
	private final List<String> events = new ArrayList<String>();
	private Host host;
	private AudioCacheService service;

	@Before
	public void setUp() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		for (String event : asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")) {
			filter.addAction(APP + "FileDownloader.broadcast." + event);
		}
		// The cache's own events are heard alongside the downloader's, so the order between the
		// two can be checked.
		for (String event : asList("DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR")) {
			filter.addAction(APP + "AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String event = intent.getAction().substring(APP.length());
				// Repeated PROGRESS events are dropped, so the list length does not depend on how
				// many reads a download took; other events are kept even when repeated.
				if (!event.endsWith("PROGRESS") || !events.contains(event)) {
					events.add(event);
				}
			}
		}, filter);
		service = host.cache;
	}

	private void download() throws Exception {
		// Goes through onStartCommand with start id 1, as the system would deliver a start
		// request.
		service.onStartCommand(new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
				.putExtra(APP + "extra.FROM_URI", URL), 0, 1);
		host.settle();
	}

	@Test
	public void downloadKeepsTheTrackInTheCache() throws Exception {
		download();

		// The downloader's events all come before the cache reports its own DOWNLOADING and
		// DOWNLOADED.
		assertEquals(asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
				"FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADING",
				"AudioCache.broadcast.DOWNLOADED"), events);
		CacheItem item = service.getCacheItem(URL);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertEquals(service.getCachePath(URL), service.getFilePath(item.fileName));
		// Compares the cached copy byte for byte with the server's source file, found relative to
		// the test's working directory.
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/remote01.wav").toPath()),
				Files.readAllBytes(new File(service.getCachePath(URL)).toPath()));
		// The service has left the foreground once the download is done.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asked again, the cached track downloads nothing and leaves no notification up.
		service.download(URL);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadThenPlaySendsThePendingIntent() throws Exception {
		// The PendingIntent handed to downloadFile is expected to be sent once the file is cached;
		// the shadow application records it as a broadcast.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.downloadFile(URL, false, true, play);
		host.settle();

		assertTrue(service.hasCachedFile(URL));
		// The first broadcast the application recorded is the one the PendingIntent sent.
		assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void cancelStopsAQueuedDownload() throws Exception {
		// Cancelled before host.settle(), so the queued download never starts: there is no
		// DOWNLOADING, only CANCELLED.
		service.download(URL);
		service.cancelDownload(URL);
		host.settle();

		assertEquals(asList("FileDownloader.broadcast.CANCELLED"), events);
		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(URL).status);
		// No partial file is left in the cache directory.
		assertEquals(0, new File(service.getCacheDirectory()).list().length);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlErrorPageIsNotKept() throws Exception {
		// An HTML page in place of audio: both the downloader and the cache report ERROR, and
		// nothing is left in the directory.
		String page = "http://localhost:8000/media/error.html";
		service.download(page);
		host.settle();

		assertEquals(asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR",
				"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR"), events);
		assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
		assertFalse(service.hasCachedFile(page));
		assertEquals(0, new File(service.getCacheDirectory()).list().length);
	}

	@Test
	public void deleteRemovesTheCachedCopy() throws Exception {
		download();
		File copy = new File(service.getCachePath(URL));
		// Start id 2, as a second start request would carry.
		service.onStartCommand(new Intent(APP + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
				.putExtra(APP + "extra.FROM_URI", URL), 0, 2);
		host.settle();

		assertTrue(events.contains("AudioCache.broadcast.DELETED"));
		assertFalse(copy.exists());
		assertFalse(service.hasCachedFile(URL));
		// After deletion the entry stays tracked, with status READY, rather than being removed.
		assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(URL).status);
	}

	@Test
	public void cacheFileIsSavedAndLoadedAgain() throws Exception {
		// The cache file name is set first, and the position stored before the download is saved
		// together with the entry.
		service.setCurrentFilename("audio_cache.dat");
		service.setPosition(URL, 1234);
		download();
		assertTrue(events.contains("AudioCache.broadcast.SAVED"));

		service.onDestroy();
		// The new service built below loads the file under the same name, broadcasting LOADED and
		// restoring the entry's status and its 1234 ms position.
		AudioCacheService.registerCache("audio_cache.dat", null);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		service.setCurrentFilename("audio_cache.dat");
		host.settle();

		assertTrue(events.contains("AudioCache.broadcast.LOADED"));
		CacheItem item = service.getCacheItem(URL);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		assertEquals(1234, item.position);
	}

	@Test
	public void oldCacheFileIsMergedAndDeleted() throws Exception {
		// Builds a separate cache file under the older name, holding one cached entry, for
		// mergeAndDelete to take in.
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		old.setPath(URL, old.createPath(URL));
		old.setCached(URL, true);
		old.write(app.getFileStreamPath("Audio541676_cache.dat"));

		service.setCurrentFilename("audio_cache.dat");
		service.mergeAndDelete("Audio541676_cache.dat");
		host.settle();
		host.settle();

		assertTrue(service.hasCachedFile(URL));
		assertFalse(app.getFileStreamPath("Audio541676_cache.dat").exists());
		// A second merge, with the old file already gone, starts no service.
		service.mergeAndDelete("Audio541676_cache.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsWrittenThere() throws Exception {
		service.setCurrentFilename("a.dat");
		service.download(URL);
		// The current file changes before the queued download runs, yet the result is written to
		// a.dat, and the service under b.dat does not track the URL.
		service.setCurrentFilename("b.dat");
		host.settle();

		AudioCacheMap a = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		a.read(app.getFileStreamPath("a.dat"));
		assertTrue(a.isCached(URL));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, a.getStatus(URL));
		assertFalse(service.isTracked(URL));
		assertTrue(events.contains("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void entryBeyondCapacityTakesItsFileAlong() throws Exception {
		List<String> deleted = new ArrayList<String>();
		// Capacity 1: the listener receives the evicted key, its path and a flag, and records them
		// here as "a true".
		AudioCacheMap map = new AudioCacheMap(1, (key, path, done) -> deleted.add(key + " " + done));
		File copy = new File(map.createPath("a"));
		copy.getParentFile().mkdirs();
		copy.createNewFile();
		map.setPath("a", copy.getPath());
		map.setCached("a", true);
		// Setting a status on "b" adds a second key, which evicts "a" and deletes its file.
		map.setStatus("b", CacheItem.CacheStatus.QUEUED);

		assertFalse(map.isTracked("a"));
		assertFalse(copy.exists());
		assertEquals(asList("a true"), deleted);
	}
}
