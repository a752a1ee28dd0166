package com.miritix.shaniatwain;

import android.widget.Toast;

final class TrackInfoErrorToast
implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1)
                .show();
    }

    final Audio542026 owner;

    TrackInfoErrorToast(Audio542026 activity) {
        owner = activity;
    }
}
