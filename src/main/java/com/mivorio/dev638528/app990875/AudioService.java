package com.mivorio.dev638528.app990875;

/**
 * Keeps the playlist that the playlist services hand over, as the queue that a player would take.
 * Playback itself is not part of this app's files.
 */
final class AudioService {
	private static volatile Playlist queue;

	private AudioService() {
	}

	static Playlist getQueue() {
		return queue;
	}

	static void onPlaylistLoaded(Playlist playlist) {
		queue = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		queue = playlist;
	}
}
