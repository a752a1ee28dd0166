package com.miritix.shaniatwain;

final class TrackInfoCallback
implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is the wait dialog removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result shows the title and description with blank artist, album and year.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared, even when track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Called after all fields are set so it sees the new values.
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfo();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio542026 owner;

    TrackInfoCallback(Audio542026 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
