package com.miritix.shaniatwain;

final class TrackInfoFallback
implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopWaitAnimation();
        // Animation starts before the fields are filled, unlike the callback that starts it last.
        owner.startAnimatingTrackInfo();
        // Same as the callback with a null result.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoArtistLine = "";
        owner.trackInfoDescription = item.description;
        owner.verifyTrackOrderParams();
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
