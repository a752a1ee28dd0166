/*
 * Drives the launcher's Songs activity under Robolectric and checks it against the player and
 * download-cache services that Host supplies. Each test starts from a fresh launch in open(), acts
 * through row clicks, control buttons, the options menu or a row's context-menu group, then calls
 * host.settle() before asserting on views, toasts, dialogs or the services' state. The
 * context-menu groups are plain numbers whose meaning each test shows by what it asserts, such as
 * 16 pausing and 17 stopping. The class rule serves the remote track and the live stream's
 * statistics for the whole class.
 */
package com.miritix.shaniatwain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Songs screen as the launcher starts it, with the player and the download cache. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough for every row
public class Audio541676Test {
	/**
	 * Served by SERVER; the tests treat it as a one-second track, and it also keys the download
	 * cache and the metadata shadow.
	 */
	private static final String REMOTE = "http://localhost:8000/media/remote01.wav";

	@ClassRule
	public static final ExternalResource SERVER = Host.mediaServer();

	private Host host;
	/**
	 * Kept so that a test can stop, restart or destroy the activity and launch it again.
	 */
	private ActivityController<Audio541676> controller;
	private Audio541676 activity;

	@Before
	public void open() {
		host = new Host();
		controller = launch();
		activity = controller.get();
	}

	/**
	 * Builds the activity from the same intent the launcher sends and runs it through create,
	 * start and resume before settling, so the services are bound and the list is filled when a
	 * test begins.
	 */
	private ActivityController<Audio541676> launch() {
		ActivityController<Audio541676> launched = Robolectric.buildActivity(Audio541676.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(host.app, Audio541676.class.getName())).setup();
		host.settle();
		return launched;
	}

	private String text(int id) {
		return text(activity.findViewById(id));
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Adapter positions follow the playlist's order: 0 and 1 are assets, 2 is the remote track and
	 * 3 the live stream.
	 */
	private View row(int index) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// the layout pass Android makes at the next frame
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String status(int index) {
		return text(row(index).findViewById(R.id.status));
	}

	/**
	 * The assertion fails the test when the view has no click listener, instead of letting it pass
	 * on a click that did nothing.
	 */
	private void click(View view) {
		assertTrue(view.performClick());
		host.settle();
	}

	private void click(int id) {
		click(activity.findViewById(id));
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	/** The item of the group in the row's own context menu, or null. */
	private MenuItem item(int index, int group) {
		// The row builds its own context menu, just as a long press would, so items that the row
		// adds or leaves out depend on its track and the device.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		MenuItem found = null;
		// The loop does not stop at the first match, so when a group holds several items the last
		// of them is returned.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				found = menu.getItem(i);
			}
		}
		return found;
	}

	/**
	 * Does not settle, so a test can look at the state the selection leaves before any background
	 * work finishes.
	 */
	private void select(int index, int group) {
		MenuItem chosen = item(index, group);
		assertNotNull("group " + group, chosen);
		activity.onContextItemSelected(chosen);
	}

	private void choose(int index, int group) {
		select(index, group);
		host.settle();
	}

	/**
	 * Advances the main looper's clock so that posted progress updates and the end of a track
	 * happen; for example, 1000 ms covers the whole of REMOTE.
	 */
	private void elapse(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	/**
	 * The play and pause buttons must swap visibility with the player's state, so both are checked
	 * against isPlaying.
	 */
	private void assertPlaying(String title, boolean playing) {
		assertEquals(title, text(R.id.track_title));
		assertEquals(playing, host.audio.isPlaying());
		assertEquals(playing, shown(R.id.pause));
		assertEquals(!playing, shown(R.id.play));
	}

	@Test
	public void opensWithItsTracks() {
		assertEquals("Track One", text(row(0).findViewById(R.id.title)));
		assertEquals("The second track, packaged with the app.", text(row(1).findViewById(R.id.description)));
		assertEquals("Remote One", text(row(2).findViewById(R.id.title)));
		assertEquals("Live Radio", text(row(3).findViewById(R.id.title)));
		assertEquals("No track", text(R.id.track_title));
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void aTappedRowPlaysAndTheControlsFollowThePlayer() {
		// REMOTE lasts one second: 1000 ms formats as 0:01, and the seek bar's maximum is its
		// length in milliseconds.
		click(row(2));

		assertPlaying("Remote One", true);
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:01", text(R.id.time_total));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertEquals(1000, bar.getMax());
		assertEquals("Playing", status(2));

		// At the end of REMOTE the player moves to the next row; a live stream has no length, so
		// its total time reads 0:00.
		elapse(1000);
		assertPlaying("Live Radio", true);
		assertEquals("0:00", text(R.id.time_total));
		assertEquals("", status(2));
		assertEquals("Playing", status(3));
	}

	@Test
	public void refreshExpandsTheListAgainThroughItsManager() {
		// Records the broadcasts the list's manager sends under its own action prefix, so the test
		// can count the expansions the refresh causes.
		List<Intent> expanded = PlaylistManagerTest.record(host.app,
				"com.miritix.shaniatwain.Audio541676.PlaylistManager.", "PLAYLIST_EXPANDED");
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(activity.onOptionsItemSelected(refresh));
		// While the list is being expanded the refresh item shows a progress view in place of its
		// icon; it is cleared once the expansion is reported.
		assertNotNull(refresh.getActionView());
		host.settle();

		assertEquals(1, expanded.size());
		assertNull(refresh.getActionView());
		assertEquals("Live Radio", text(row(3).findViewById(R.id.title)));
	}

	@Test
	public void theButtonsAndRowItemsPausePlayStopAndMove() {
		click(R.id.play);
		assertPlaying("Track One", true);
		click(R.id.pause);
		assertPlaying("Track One", false);
		assertTrue(host.audio.isPaused());
		click(R.id.play);
		assertPlaying("Track One", true);
		click(R.id.next);
		assertPlaying("Track Two", true);
		click(R.id.prev);
		assertPlaying("Track One", true);

		// Group 16 pauses, 15 resumes and 17 stops the row's track, as the assertions after each
		// call show.
		choose(0, 16);
		assertTrue(host.audio.isPaused());
		choose(0, 15);
		assertPlaying("Track One", true);
		choose(0, 17);
		assertTrue(host.audio.isStopped());
		assertFalse(shown(R.id.pause));
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		click(row(0));
		SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
		// fromUser is true, as for a drag; the player seeks to that position, and the bar then
		// reports it back.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		host.settle();

		assertEquals(600, host.audio.getPosition());
		assertEquals(600, bar.getProgress());
	}

	@Test
	public void shuffleAndRepeatComeFromButtonsAndMenuAndAreKept() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

		// Tearing the activity down and launching it again shows that both modes outlive the
		// activity.
		controller.pause().stop().destroy();
		activity = launch().get();
		Menu options = shadowOf(activity).getOptionsMenu();
		// Called directly so that the checked states come from the prepare step rather than from
		// the menu's first creation.
		activity.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
	}

	private String shared() {
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsWhatPlaysOrTheChosenTrack() {
		// With nothing playing the shared text names the app; with the remote track playing it
		// names the track and its URL; group 4 shares a row's own track, an asset, by title only.
		menu(R.id.share);
		assertEquals("Listening to Audio Player", shared());
		click(row(2));
		menu(R.id.share);
		assertEquals("Listening to Remote One " + REMOTE, shared());
		choose(0, 4);
		assertEquals("Listening to Track One", shared());
	}

	/**
	 * Asks for the row's track info. Robolectric prepares a managed dialog only when it creates it,
	 * where Android prepares it at every showDialog, so the info dialog is made anew.
	 */
	private void lookUp(int index) {
		// Id 2 is the info dialog; removing it forces onCreateDialog to run again with the chosen
		// row's data.
		activity.removeDialog(2);
		choose(index, 6);
		// No dialog with id 3 has been created by the lookup.
		assertNull(shadowOf(activity).getDialogById(3));
	}

	/** The text of a field of the track-info dialog, or null when the field is hidden. */
	private String info(int id) {
		View field = shadowOf(activity).getDialogById(2).findViewById(id);
		return field.getVisibility() == View.VISIBLE ? text(field) : null;
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndARemoteTrack() {
		// Only artist and year are given for REMOTE, so the album field must stay hidden while the
		// other two show.
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		lookUp(0);
		assertEquals("Track One", info(R.id.title_text));
		assertNull(info(R.id.artist_text));
		assertEquals("The first track, packaged with the app.", info(R.id.description_text));

		lookUp(2);
		assertEquals("Remote One", info(R.id.title_text));
		assertEquals("The Band", info(R.id.artist_text));
		assertNull(info(R.id.album_text));
		assertEquals("1999", info(R.id.year_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() {
		lookUp(3);
		// The statistics come from the 7.html that SERVER answers for the stream's host and port.
		assertTrue(info(R.id.title_text).startsWith("Live Radio\n\n"));
		assertTrue(info(R.id.shoutcast_text).startsWith("The stream is on the air"));
		assertTrue(info(R.id.shoutcast_text).contains("Listeners allowed: 32"));
		assertEquals("The stream the server lists.", info(R.id.description_text));
	}

	@Test
	public void aStreamWithoutStatisticsIsShownWithoutThemAndNotAskedAgain() {
		// Nothing listens on port 1, so reading the statistics fails with code -1 and the activity
		// keeps the URL as lastBadUrl.
		host.audio.getPlaylist().files.set(3, "http://localhost:1/stream");
		lookUp(3);
		assertEquals("Live Radio", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals("http://localhost:1/stream", activity.lastBadUrl);

		activity.removeDialog(2);
		// A second lookup of the same URL must start no statistics task, which is checked before
		// settling, and still shows the playlist entry.
		select(3, 6);
		assertNull(activity.pendingTask);
		host.settle();
		assertEquals("Live Radio", info(R.id.title_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedShowsItsPlaylistEntry() {
		// With this folder the asset's path cannot be opened, so no tags are read and the dialog
		// falls back to the playlist's title.
		host.audio.getPlaylist().folder = "missing";
		lookUp(1);
		assertEquals("Track Two", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
	}

	/** Collects what the ringtone service writes into the media store. */
	private ByteArrayOutputStream mediaStore() {
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// The shadow resolver hands out row ids in order of insertion; registering ids 1 to 4
		// against one buffer catches whatever the service copies into its first four inserted
		// rows.
		for (int id = 1; id < 5; id++) {
			shadowOf(activity.getContentResolver()).registerOutputStream(
					Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id), written);
		}
		return written;
	}

	private Uri sound(int type) {
		return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
	}

	/** What the user chose on the system screen that lets apps change settings. */
	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op for this app's uid and package, which the activity reads
		// as the user's choice on that screen.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
				AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	/** Answers the storage permission request as Android delivers the answer. */
	private void answer(int permissionResult) {
		// A permission request reaches Robolectric as an activity started for a result, carrying
		// the asked-for permission names.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, names);
		if (permissionResult == PackageManager.PERMISSION_GRANTED) {
			shadowOf(host.app).grantPermissions(names);
		}
		// The results come back through the activity's internal dispatch under the who-tag Android
		// uses for permission requests, so onRequestPermissionsResult runs as on a device.
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
				request.requestCode, Activity.RESULT_OK, new Intent()
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
						.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {permissionResult}));
		host.settle();
	}

	@Test
	public void aTrackBecomesRingtoneNotificationOrAlarmSoundOncePermitted() throws Exception {
		// Without a mounted external storage state the activity refuses to set any sound, as the
		// next test shows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ByteArrayOutputStream written = mediaStore();
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Group 1 sets the ringtone; the bytes written to the media store must equal the packaged
		// asset file.
		choose(0, 1);
		assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/audio/track01.wav").toPath()),
				written.toByteArray());

		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Group 2 asks for the notification sound; with the permission denied the activity
		// requests it, and only a granted answer lets the sound be set.
		choose(1, 2);
		answer(PackageManager.PERMISSION_DENIED);
		assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
		choose(1, 2);
		answer(PackageManager.PERMISSION_GRANTED);
		assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));

		choose(2, 12);
		// Overwriting the downloaded copy proves that the alarm sound is copied from the download
		// cache rather than fetched from the server again.
		Files.write(new File(host.cache.getCachePath(REMOTE)).toPath(), "the copy".getBytes());
		written.reset();
		// With writing settings refused, group 3 first shows a dialog; its positive button opens
		// the system screen, and the sound is set only after that screen returns with the
		// permission allowed.
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(2, 3);
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertNotNull(sound(RingtoneManager.TYPE_ALARM));
		assertEquals("the copy", written.toString());
	}

	@Test
	public void soundsAreRefusedWithoutStorageOrPhoneAndForLiveStreams() throws Exception {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The storage state is left at its default here, which the activity treats as having no
		// external storage.
		choose(0, 2);
		assertEquals("Unable to set the notification sound: there is no external storage",
				ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(3, 3);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(sound(RingtoneManager.TYPE_ALARM));

		// Without a phone the ringtone item (group 1) is left out of the row's menu while the
		// notification item (group 2) stays.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(item(1, 1));
		assertNotNull(item(1, 2));
	}

	@Test
	public void rowItemsDownloadCancelAndDeleteACopy() {
		// select rather than choose leaves the download queued, so group 13 can cancel it before
		// it starts.
		select(2, 12);
		assertEquals(CacheItem.CacheStatus.QUEUED, host.cache.getCacheItem(REMOTE).status);
		choose(2, 13);
		assertEquals(CacheItem.CacheStatus.CANCELLED, host.cache.getCacheItem(REMOTE).status);

		choose(2, 12);
		File copy = new File(host.cache.getCachePath(REMOTE));
		assertTrue(copy.exists());
		// Group 19 deletes the downloaded file and marks the entry as no longer cached.
		choose(2, 19);
		assertFalse(copy.exists());
		assertFalse(host.cache.getCacheItem(REMOTE).cached);
	}

	@Test
	public void downloadAndPlayPlaysTheCopyAndRewindResetsThePosition() {
		// Group 11 downloads the track and then plays the local copy, so the player is not
		// streaming.
		choose(2, 11);
		assertTrue(host.cache.getCacheItem(REMOTE).cached);
		assertPlaying("Remote One", true);
		assertFalse(host.audio.isStreaming());

		elapse(500);
		// Group 18 rewinds the playing track: after 500 ms of play the position falls back near
		// zero.
		choose(2, 18);
		assertTrue(host.audio.getPosition() < 100);

		choose(0, 14);
		elapse(500);
		choose(0, 16);
		// While REMOTE is not playing, rewinding must reset the position stored in the cache
		// entry, here set to 300, to 0.
		host.cache.setPosition(REMOTE, 300);
		choose(2, 18);
		assertEquals(0, host.cache.getCacheItem(REMOTE).position);
	}

	@Test
	public void theStopMenuStopsPlayback() {
		click(row(1));
		menu(R.id.stop);
		assertTrue(host.audio.isStopped());
		// Stopping from the options menu clears the current track as well as halting playback.
		assertPlaying("No track", false);
	}

	@Test
	public void gotoCurrentTrackSaysThereIsNone() {
		menu(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCacheIsBoundWithThePlayerAndAStalePlayingRowIsStopped() {
		// The cache is reachable only while the activity holds its binding to the cache service.
		assertNotNull(AudioCacheService.getCache(AudioListItemAdapter.CACHE_FILENAME));
		host.cache.setStatus(REMOTE, CacheItem.CacheStatus.PLAYING);

		controller.stop();
		// Stopping the activity unbinds both of its service connections, to the player and to the
		// cache.
		assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
		// On restart a cache entry still marked PLAYING, though nothing plays it, is set to
		// STOPPED.
		controller.restart();
		host.settle();
		assertEquals(CacheItem.CacheStatus.STOPPED, host.cache.getCacheItem(REMOTE).status);
	}
}
