package com.miritix.shaniatwain;

/**
 * Hears what a tag reader (AssetMetadataTask, RemoteMetadataTask) found, on the main thread.
 */
public interface TrackInfoListener {
	/** The track's tags, or null when it has none or cannot be read. */
	void onTrackInfo(TrackInfo info);
}
