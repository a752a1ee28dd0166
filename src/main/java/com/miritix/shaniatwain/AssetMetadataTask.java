package com.miritix.shaniatwain;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets, given its opened descriptor, which it closes.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoListener listener;

	public AssetMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		// Only the first descriptor is read.
		AssetFileDescriptor file = files[0];
		try {
			// The offset and length confine the read to this asset within the APK file the
			// descriptor opens.
			return readTags(retriever -> retriever.setDataSource(
					file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
		} finally {
			// Closed in every case, even when reading the tags throws.
			try {
				file.close();
			} catch (IOException e) {
				// nothing was written; the descriptor is gone either way
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
