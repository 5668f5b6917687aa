package com.mivorio.dev638528.app990875;

/**
 * Fills the owner's info fields from a track lookup result and then shows dialog 2.
 */
final class Audio548642$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio548642.access$5300(owner);
        owner.infoTitle = item.title;
        // With no result, the fields are blanked so values from an earlier track are not shown.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Always cleared, even when a result is present.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Audio548642.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio548642.access$5500(owner);
        // The info fields must be set before this call.
        owner.showDialog(2);
    }

    final Audio548642 owner;
    final AudioItem item;

    Audio548642$17(Audio548642 audio548642, AudioItem audioitem)
    {
        owner = audio548642;
        item = audioitem;
    }
}
