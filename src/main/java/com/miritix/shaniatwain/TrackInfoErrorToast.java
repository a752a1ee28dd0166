/*
 * Runnable that removes an Audio542026 activity's DIALOG_GET_TRACK_INFO dialog and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.miritix.shaniatwain;

import android.widget.Toast;

final class TrackInfoErrorToast
implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(Audio542026.DIALOG_GET_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

    final Audio542026 owner;

    TrackInfoErrorToast(Audio542026 activity) {
        owner = activity;
    }
}
