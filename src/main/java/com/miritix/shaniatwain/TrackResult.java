package com.miritix.shaniatwain;

/**
 * A live stream's statistics, as its server's 7.html gives them.
 */
public class TrackResult {
	/**
	 * Its title is "", so getStreamTitle is never null for it either.
	 */
	private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

	/** STREAMSTATUS: 0 when the stream is off the air. */
	public final int status;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String streamTitle;

	/** The fields in 7.html's order. */
	public TrackResult(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** No statistics; always this one instance, so callers compare with ==. */
	public static TrackResult empty() {
		return EMPTY;
	}

	/** The title of what the stream plays now; never null. */
	public String getStreamTitle() {
		return streamTitle;
	}
}
