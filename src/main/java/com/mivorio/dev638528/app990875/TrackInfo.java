package com.mivorio.dev638528.app990875;

/**
 * A track's artist, album and year, as its tag gives them ("" for a missing one).
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
