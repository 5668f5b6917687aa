package com.mivorio.dev638528.app990875;

/**
 * Shows dialog 2 with only the item's title and description. All other info fields are blanked.
 */
final class Audio548642$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio548642.access$5300(owner);
        Audio548642.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio548642.access$5100(owner);
        owner.showingTrackInfo = true;
        // The info fields must be set before this call.
        owner.showDialog(2);
    }

    final Audio548642 owner;
    final AudioItem item;

    Audio548642$18(Audio548642 audio548642, AudioItem audioitem)
    {
        owner = audio548642;
        item = audioitem;
    }
}
