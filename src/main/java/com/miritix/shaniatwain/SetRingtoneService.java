package com.miritix.shaniatwain;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: adds a copy of it to
 * the media store, in the public Ringtones, Notifications or Alarms folder, and sets that copy as
 * the default sound of the type. Reports RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.miritix.shaniatwain.SetRingtoneService.AUDIO_ITEM";
	/** The playlist's asset folder, for asset tracks; null or empty when the track's path is whole. */
	static final String AUDIO_FOLDER = "com.miritix.shaniatwain.SetRingtoneService.AUDIO_FOLDER";
	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String RINGTONE_TYPE = "com.miritix.shaniatwain.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.miritix.shaniatwain.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.miritix.shaniatwain.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing extra means a ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// This stays ERROR unless the copy is stored and also set as the default.
		String result = ERROR;
		try {
			Uri uri = add(item, folder, type);
			// A SecurityException thrown here is a RuntimeException, so it is reported as ERROR.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			// the track cannot be read or stored, or the sound cannot be set
		}
		// The same broadcast goes out on success and on failure. Because an intent's categories
		// must all be in a receiver's filter, receivers must list CATEGORY_DEFAULT.
		LocalBroadcastManager.getInstance(this)
				.sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * Where the track is read from: the app's assets (under the playlist folder when there is one),
	 * its downloaded copy in the download cache, or the web.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// For example, folder "audio" and url "track01.wav" give the asset path
			// "audio/track01.wav".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		// A null cache is not an error: the track is then read from the web.
		AudioCacheMap cache = AudioCacheService.getCache(AudioListItemAdapter.CACHE_FILENAME);
		if (cache != null && cache.isCached(item.url)) {
			return new FileInputStream(cache.getPath(item.url));
		}
		return new URL(item.url).openStream();
	}

	/**
	 * Adds the track, under its file name, to the media store as a sound of the type, in the
	 * public folder for that type, and copies it there. The track is opened first, so one that
	 * cannot be read leaves no entry.
	 */
	private Uri add(AudioItem item, String folder, int type) throws IOException {
		// This is the text after the last '/', so ".../media/remote01.wav" gives "remote01.wav". A
		// URL without a '/' is used whole.
		String name = item.url.substring(item.url.lastIndexOf('/') + 1);
		// This is worked out before anything is opened or inserted, so an unknown type throws and
		// leaves no entry.
		String directory = directoryFor(type);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The type is guessed from the extension and is null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Exactly one of these three flags is true, the one matching the type.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// From Android 10 the store places the file; before it, the app names the file itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
			// The result is ignored because mkdirs also returns false when the folder already
			// exists.
			publicDirectory.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(publicDirectory, name).getPath());
		}
		InputStream in = open(item, folder);
		try {
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store refused " + name);
			}
			OutputStream out = getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				// out is closed before in, and each is closed even when the copy throws.
				out.close();
			}
			return uri;
		} finally {
			in.close();
		}
	}

	/**
	 * Maps a sound type to its public folder name. Any other type throws IllegalArgumentException.
	 */
	private static String directoryFor(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
}
