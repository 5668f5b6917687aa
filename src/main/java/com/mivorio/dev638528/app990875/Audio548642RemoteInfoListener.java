package com.mivorio.dev638528.app990875;

/**
 * Forwards metadata for one item to its owning Audio548642.
 */
final class Audio548642RemoteInfoListener
    implements RemoteInfoTask.Listener
{

    @Override
    public final void onError(String s, int i)
    {
        // Keeps the text only for status -3 or -1.
        if (i == 0xfffffffd || i == 0xffffffff)
            owner.lastBadHtml = s;
    }

    @Override
    public final void onInfoReceived(TrackMetadata trackmetadata)
    {
        // Passes the item this listener was created for.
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
