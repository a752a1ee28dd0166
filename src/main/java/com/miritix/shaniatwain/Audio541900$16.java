package com.miritix.shaniatwain;

final class Audio541900$16 implements TrackListener {
    final Audio541900 audio;
    final AudioItem item;
    
    Audio541900$16(Audio541900 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String s, int i) {
        // The URL is recorded only for error codes -1 and -3; any other code is ignored.
        if(i == -3 || i == -1)
            audio.lastBadUrl = s;
    }
}
