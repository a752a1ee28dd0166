package com.miritix.shaniatwain;

import android.widget.Toast;

final class Audio541900$19 implements Runnable {
    final Audio541900 audio;

     Audio541900$19(Audio541900 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The dialog is closed first, so the toast is the only feedback when track info cannot be
        // fetched.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
