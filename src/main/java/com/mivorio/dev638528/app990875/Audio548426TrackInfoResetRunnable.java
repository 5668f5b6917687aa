/*
 * Runs on the UI thread when showTrackInfo receives metadata whose trackInfo is null. It replaces
 * the fetching dialog with the details dialog.
 */
package com.mivorio.dev638528.app990875;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, year and comment are
 * left empty.
 */
final class Audio548426TrackInfoResetRunnable implements Runnable {
    final Audio548426 audio;
    final AudioItem item;

    Audio548426TrackInfoResetRunnable(Audio548426 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio548426.resetTrackInfoState(audio);
        Audio548426.clearTrackInfoCache(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // resetTrackInfoState nulled trackInfoText, so it must be rebuilt before showDialog(2).
        // With every other field empty, the message holds only the description line, or nothing
        // when the description is empty.
        Audio548426.prepareTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
