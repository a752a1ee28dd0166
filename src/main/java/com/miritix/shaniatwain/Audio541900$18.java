package com.miritix.shaniatwain;

final class Audio541900$18 implements Runnable {
    final Audio541900 audio;
    final AudioItem item;
    
    Audio541900$18(Audio541900 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This shows the same dialog as the track-info listener, but with only the item's title
        // and description and every other field empty.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
