/*
 * Runnable that removes dialog 3 from the given Audio548426 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev638528.app990875;

import android.widget.Toast;

final class Audio548426ErrorRunnable implements Runnable {
    final Audio548426 audio;

    Audio548426ErrorRunnable(Audio548426 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
