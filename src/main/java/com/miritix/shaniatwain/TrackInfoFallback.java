package com.miritix.shaniatwain;

final class TrackInfoFallback
implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

    final AudioItem item;
    final Audio542026 owner;

    TrackInfoFallback(Audio542026 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
