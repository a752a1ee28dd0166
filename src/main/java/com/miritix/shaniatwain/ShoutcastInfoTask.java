package com.miritix.shaniatwain;

import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast server's /7.html, given the stream's URL.
 * A failure is reported to onError and then as TrackResult.empty() to onResult, so the screen
 * still shows the stream without statistics.
 */
public class ShoutcastInfoTask extends MetadataTask<String, TrackResult> {
	private final TrackListener listener;
	private String streamUrl;
	/**
	 * This is set in the background and read in onPostExecute, and only when the result is null.
	 */
	private int error;

	public ShoutcastInfoTask(TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackResult doInBackground(String... urls) {
		streamUrl = urls[0];
		String body;
		try {
			URL stream = new URL(streamUrl);
			URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
			// SHOUTcast servers answer 7.html only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = -2;
					return null;
				}
				body = TextUtils.join("\n", Playlist.readLines(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// A malformed stream URL also lands here, since MalformedURLException is an
			// IOException.
			error = -1;
			return null;
		}
		try {
			return parse(body);
		} catch (IllegalArgumentException e) {
			// A field that is not a number also lands here, since NumberFormatException is an
			// IllegalArgumentException.
			error = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackResult result) {
		if (result == null) {
			listener.onError(streamUrl, error);
			result = TrackResult.empty();
		}
		listener.onResult(result);
	}

	/**
	 * The statistics in a 7.html page: the text of its body is CURRENTLISTENERS, STREAMSTATUS,
	 * PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS, BITRATE and SONGTITLE, comma-separated; the
	 * title, last, may hold commas itself.
	 *
	 * @throws IllegalArgumentException when the page does not hold them
	 */
	private static TrackResult parse(String page) {
		// Case-insensitive, with '.' matching newlines. It cuts everything up to the opening body
		// tag and from the closing one on. For example, "<html><body>3,1,5,32,4,128,Song, Part
		// 2</body></html>" becomes "3,1,5,32,4,128,Song, Part 2".
		String text = page.replaceAll("(?is)^.*<body[^>]*>|</body>.*$", "");
		// With a limit of 7, any further commas stay in the title, so fields[6] is "Song, Part 2".
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			throw new IllegalArgumentException("Not 7.html statistics: " + text);
		}
		return new TrackResult(number(fields[0]), number(fields[1]), number(fields[2]),
				number(fields[3]), number(fields[4]), number(fields[5]), fields[6].trim());
	}

	private static int number(String field) {
		return Integer.parseInt(field.trim());
	}
}
