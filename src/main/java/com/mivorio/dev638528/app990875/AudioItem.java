package com.mivorio.dev638528.app990875;

/**
 * One track of a playlist: the address of its file, the title and description that the screens
 * show, and its track type.
 */
final class AudioItem {
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
