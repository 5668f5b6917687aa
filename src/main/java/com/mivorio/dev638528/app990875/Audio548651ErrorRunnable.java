/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info text.
 */
package com.mivorio.dev638528.app990875;

import android.widget.Toast;

final class Audio548651ErrorRunnable implements Runnable {
	
	final Audio548651 audio;
	
	Audio548651ErrorRunnable(Audio548651 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
