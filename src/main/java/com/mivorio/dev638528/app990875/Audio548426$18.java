package com.mivorio.dev638528.app990875;

/**
 * Opens dialog 2 with only the item's title and description; artist, album, year and comment are
 * left empty.
 */
final class Audio548426$18 implements Runnable {
    final Audio548426 audio;
    final AudioItem item;

    Audio548426$18(Audio548426 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio548426.access$5300(audio);
        Audio548426.access$5500(audio);
        audio.dialogTitle = item.title;
        audio.dialogArtist = "";
        audio.dialogAlbum = "";
        audio.dialogYear = "";
        audio.dialogComment = "";
        audio.dialogDescription = item.description;
        Audio548426.access$5100(audio);
        audio.dialogUpdated = true;
        audio.showDialog(2);
    }
}
