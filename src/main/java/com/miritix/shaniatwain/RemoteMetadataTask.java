package com.miritix.shaniatwain;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web, given its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {
	private final TrackInfoListener listener;

	public RemoteMetadataTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		// Only the first URL is read, and the empty map sends no extra request headers.
		return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackInfo(info);
	}
}
