package com.miritix.shaniatwain;

final class Audio541900$17 implements TrackInfoListener {
    final Audio541900 audio;
    final AudioItem item;

    Audio541900$17(Audio541900 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // With no track info, the fields become empty strings instead of null, so the views show
        // blanks. The title and description always come from the item.
        if(trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this path has no stream metadata.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here prepareTrackInfo runs after the fields are filled; in the Runnable for the same
        // item it runs before them.
        audio.prepareTrackInfo();
        audio.showDialog(2);
    }
}
