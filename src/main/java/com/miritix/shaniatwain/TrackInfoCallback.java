package com.miritix.shaniatwain;

final class TrackInfoCallback
implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The wait dialog is removed before the track-info dialog is shown.
        owner.removeDialog(Audio542026.DIALOG_GET_TRACK_INFO);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result shows the title and description with blank artist, album and year.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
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
        owner.showDialog(Audio542026.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio542026 owner;

    TrackInfoCallback(Audio542026 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
