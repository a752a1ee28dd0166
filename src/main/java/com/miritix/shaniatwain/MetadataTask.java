package com.miritix.shaniatwain;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Reads what is known about a track off the main thread and reports it on the main thread. The
 * screens keep the one that runs in a single field, to cancel it; a cancelled task reports
 * nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/**
	 * The tags of the data source a retriever is pointed at by setSource, or null when it has
	 * none or cannot be read.
	 */
	static TrackInfo readTags(Consumer<MediaMetadataRetriever> setSource) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A failing setSource or extractMetadata throws a RuntimeException, caught below, so
			// the result is null.
			setSource.accept(retriever);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A readable track with none of these four tags also gives null.
			if (title == null && artist == null && album == null && year == null) {
				return null;
			}
			return new TrackInfo(title, artist, album, year);
		} catch (RuntimeException e) {
			// the retriever cannot reach or read the track
			return null;
		} finally {
			try {
				// Runs on every path, after a failed setSource as well.
				retriever.release();
			} catch (IOException e) {
				// released either way
			}
		}
	}
}
