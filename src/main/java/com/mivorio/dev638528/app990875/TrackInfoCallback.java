/*
 * Receives the TrackInfo read from a track's tag: artist, album, year.
 */
package com.mivorio.dev638528.app990875;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
