package com.miritix.shaniatwain;

/**
 * The tags of a track; a field is null where the track has no such tag.
 */
public class TrackInfo {
	public final String title;
	public final String artist;
	public final String album;
	/**
	 * The tag's text as it stands, not parsed, for example "1999".
	 */
	public final String year;

	public TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
