/*
 * Shows the track-info dialog with only the item's title and description. It removes dialog 3,
 * resets the state, clears the cache and blanks artist, album, year and shoutcast, then prepares
 * and shows dialog 2.
 */
package com.mivorio.dev638528.app990875;

final class Audio548651TrackInfoResetRunnable implements Runnable {

	final Audio548651 audio;
	final AudioItem item;
	
	Audio548651TrackInfoResetRunnable(Audio548651 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio548651.resetTrackInfoState(audio);
		Audio548651.clearTrackInfoCache(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio548651.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	
}
