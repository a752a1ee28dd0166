package com.miritix.shaniatwain;

/**
 * Hears the statistics a ShoutcastInfoTask read for a live stream, on the main thread.
 */
public interface TrackListener {
	/** The statistics, or TrackResult.empty() after onError. */
	void onResult(TrackResult result);

	/**
	 * The statistics could not be read for the stream: code -1 when its server cannot be reached
	 * or read, -2 when the server answers with an HTTP error, -3 when the answer is not 7.html
	 * statistics.
	 */
	void onError(String streamUrl, int code);
}
