/*
 * Listener for RemoteInfoTask that is bound to an Audio548426 and an item. Received metadata goes
 * with that item to showTrackInfo. An error only records the failing location in the activity's
 * lastBadHtml field, and only for certain status codes.
 */
package com.mivorio.dev638528.app990875;

final class Audio548426RemoteInfoListener implements RemoteInfoTask.Listener {
    final Audio548426 audio;
    final AudioItem item;

    Audio548426RemoteInfoListener(Audio548426 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String location, int status) {
        // Codes -1 and -3 store the location in lastBadHtml; -2 and any other code discard it.
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = location;
                break;
            case -2:
            default:
                break;
        }
    }
}
