/*
 * Listens to a RemoteInfoTask for one AudioItem and hands received metadata, with that item, to
 * the owner's showTrackInfo. Any error status other than -3 or -1 is ignored.
 */
package com.mivorio.dev638528.app990875;

final class Audio548642RemoteInfoListener
    implements RemoteInfoTask.Listener
{

    @Override
    public final void onError(String location, int status)
    {
        // Keeps the location only for status -3 or -1.
        if (status == -3 || status == -1)
            owner.lastBadHtml = location;
    }

    @Override
    public final void onInfoReceived(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    final Audio548642 owner;
    final AudioItem item;

    Audio548642RemoteInfoListener(Audio548642 audio548642, AudioItem audioitem)
    {
        owner = audio548642;
        item = audioitem;
    }
}
