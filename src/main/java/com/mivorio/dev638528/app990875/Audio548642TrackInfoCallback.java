/*
 * Receives track info for one AudioItem and closes the owner's dialog 3. It resets the track-info
 * state, then takes title and description from the item and artist, album and year from the info.
 * Shoutcast is blanked, the dialog is prepared and marked as showing, the cache is cleared, and
 * dialog 2 opens.
 */
package com.mivorio.dev638528.app990875;

final class Audio548642TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio548642.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still opens dialog 2, with artist, album and year left blank.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio548642.prepareTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        Audio548642.clearTrackInfoCache(owner);
        owner.showDialog(2);
    }

    final Audio548642 owner;
    final AudioItem item;

    Audio548642TrackInfoCallback(Audio548642 audio548642, AudioItem audioitem)
    {
        owner = audio548642;
        item = audioitem;
    }
}
