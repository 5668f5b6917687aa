/*
 * Fills the track-info fields of audio from the item and a TrackInfo result, then shows dialog 2.
 * Earlier state is reset first. A null info leaves artist, album and year empty. The shoutcast
 * field is always blanked, and the title and description always come from the item.
 */
package com.mivorio.dev638528.app990875;

final class Audio548651TrackInfoCallback implements TrackInfoCallback {
	
	final Audio548651 audio;
	final AudioItem item;
	
	Audio548651TrackInfoCallback(Audio548651 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		audio.removeDialog(3);
		Audio548651.resetTrackInfoState(audio);
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio548651.prepareTrackInfoDialog(audio);
		audio.showingTrackInfo = true;
		// Here the cache is cleared after the dialog is prepared, while the reset runnable clears
		// it before.
		Audio548651.clearTrackInfoCache(audio);
		audio.showDialog(2);
	}
}
