/*
 * Passes a track lookup's outcome for one AudioItem back to its Audio542026 owner: a result goes
 * to showTrackInfo with that item, and certain errors store the stream URL in lastBadUrl.
 */
package com.miritix.shaniatwain;

final class TrackResultListener
implements TrackListener {
    @Override
    public final void onResult(TrackResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String streamUrl, int code) {
    	// Only codes -1 and -3 record the stream's URL; other errors are ignored.
    	if(code == -1 || code == -3){
            owner.lastBadUrl = streamUrl;
        }
    }

    final AudioItem item;
    final Audio542026 owner;

    TrackResultListener(Audio542026 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }
}
