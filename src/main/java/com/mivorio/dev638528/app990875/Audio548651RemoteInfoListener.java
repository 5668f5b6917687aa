/*
 * Passes received metadata to audio.showTrackInfo for the stored item. On error it only records
 * the location in audio.lastBadHtml, and only for status codes -3 and -1.
 */
package com.mivorio.dev638528.app990875;

final class Audio548651RemoteInfoListener implements RemoteInfoTask.Listener {

	final Audio548651 audio;
	final AudioItem item;
	
	Audio548651RemoteInfoListener(Audio548651 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onInfoReceived(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String location, int httpStatus) {
		switch (httpStatus) {
			case -3:
			case -1:
				audio.lastBadHtml = location;
			// The -3 and -1 cases fall through into default, which does nothing more.
			default:
				break;
		}
	}
	
}
