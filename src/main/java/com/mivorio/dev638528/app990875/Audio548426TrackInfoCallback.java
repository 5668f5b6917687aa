/*
 * Callback that copies the item and a possibly null TrackInfo into the Audio548426 track-info
 * fields, then opens dialog 2 to show them.
 */
package com.mivorio.dev638528.app990875;

final class Audio548426TrackInfoCallback implements TrackInfoCallback {
    final Audio548426 audio;
    final AudioItem item;

    Audio548426TrackInfoCallback(Audio548426 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every dialog field and
        // showingTrackInfo are set.
        audio.removeDialog(3);
        Audio548426.resetTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        // Title and description always come from the item. Artist, album and year come from
        // trackInfo, or become empty strings when it is null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path, whatever trackInfo holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio548426.prepareTrackInfoDialog(audio);
        audio.showingTrackInfo = true;
        Audio548426.clearTrackInfoCache(audio);
        audio.showDialog(2);
    }
}
