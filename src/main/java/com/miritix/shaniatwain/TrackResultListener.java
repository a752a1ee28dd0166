package com.miritix.shaniatwain;

final class TrackResultListener
implements TrackListener {
    @Override
    public final void onResult(TrackResult trackresult) {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
    	// Only codes -1 and -3 record the message; other errors are ignored.
    	if(i == -1 || i == -3){
            owner.lastBadHtml = s;
        }
    }

    final AudioItem item;
    final Audio542026 owner;

    TrackResultListener(Audio542026 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
