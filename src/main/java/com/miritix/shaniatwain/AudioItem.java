package com.miritix.shaniatwain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and what kind of source it is.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of track in the screens' track-type arrays, by name.
	 */
	public enum TrackType {
		/** A file packaged in the app's assets. */
		ASSET,
		/** A remote file of known length. */
		FILE,
		/** A live stream with no end. */
		STREAM,
		/** A link to an M3U playlist, replaced by its entries when the playlist is expanded. */
		M3U,
		/** A link to a PLS playlist, replaced by its entries when the playlist is expanded. */
		PLS;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isPlaylistLink() {
			return this == M3U || this == PLS;
		}
	}

	/**
	 * One shared instance, so its fields must not be changed. Its null URL makes isSameTrack false
	 * against every item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public TrackType type;

	public AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * A placeholder with no URL, so it is the same track as no other item.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * Only remote files can be downloaded into the cache; assets are already local and live
	 * streams have no end.
	 */
	public boolean isDownloadable() {
		return type == TrackType.FILE;
	}

	/**
	 * Web addresses can be shared; an asset path means nothing outside the app.
	 */
	public boolean isShareable() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem other) {
		// Both URL and type must match. A null URL matches nothing, not even another null URL.
		return other != null && url != null && url.equals(other.url) && type == other.type;
	}

	public static boolean areSameTracks(AudioItem a, AudioItem b) {
		// Null on either side gives false.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type is written by its name, so it must not be null. This order must match the order
		// createFromParcel reads in.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// These three are read in the constructor's order, which is the order writeToParcel
			// wrote them. The type is set last from its name.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf throws for a name that is not a constant, so renaming a TrackType constant
			// changes what parcels carry.
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
