package com.mivorio.dev638528.app990875;

/**
 * Fills the details dialog for one item from the track info lookup.
 */
final class Audio548426$17 implements TrackInfoCallback {
    final Audio548426 audio;
    final AudioItem item;

    Audio548426$17(Audio548426 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, and dialog 2 is shown only after every dialog field and
        // dialogUpdated are set.
        audio.removeDialog(3);
        Audio548426.access$5300(audio);
        audio.dialogTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            audio.dialogArtist = trackInfo.artist;
            audio.dialogAlbum = trackInfo.album;
            audio.dialogYear = trackInfo.year;
        }
        else {
            audio.dialogArtist = "";
            audio.dialogAlbum = "";
            audio.dialogYear = "";
        }
        audio.dialogComment = "";
        audio.dialogDescription = item.description;
        Audio548426.access$5100(audio);
        audio.dialogUpdated = true;
        Audio548426.access$5500(audio);
        audio.showDialog(2);
    }
}
