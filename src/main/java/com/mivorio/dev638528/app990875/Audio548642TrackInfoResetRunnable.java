/*
 * Runnable that opens dialog 2 with only the item's title and description, blanking artist, album,
 * year and shoutcast. Unlike Audio548642TrackInfoCallback, it clears the owner's cache before
 * filling the fields rather than after preparing the dialog.
 */
package com.mivorio.dev638528.app990875;

final class Audio548642TrackInfoResetRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio548642.resetTrackInfoState(owner);
        Audio548642.clearTrackInfoCache(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio548642.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio548642 owner;
    final AudioItem item;

    Audio548642TrackInfoResetRunnable(Audio548642 audio548642, AudioItem audioitem)
    {
        owner = audio548642;
        item = audioitem;
    }
}
