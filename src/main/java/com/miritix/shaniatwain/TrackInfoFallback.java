package com.miritix.shaniatwain;

final class TrackInfoFallback
implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(Audio542026.DIALOG_GET_TRACK_INFO);
        owner.resetTrackInfo();
        // The dialog goes back to its top before the fields are filled; the callback does it last.
        owner.prepareTrackInfo();
        // Same as the callback with a null result.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio542026.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio542026 owner;

    TrackInfoFallback(Audio542026 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
