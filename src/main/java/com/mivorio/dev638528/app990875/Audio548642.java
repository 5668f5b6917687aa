/*
 * Lets Audio548651 run the audio screen for Audio548642_PlaylistManager's playlist by overriding
 * its hooks. The hooks supply the resource IDs that onCreate and expandPlaylist read and the
 * prefix, load intent and current playlist of this manager. They also build the helpers that
 * showTrackInfo posts to the UI thread; each helper keeps this activity as its owner.
 */
package com.mivorio.dev638528.app990875;

import android.content.Intent;

/**
 * The audio screen of Audio548642_PlaylistManager's playlist, with its own resources and helpers.
 */
public class Audio548642 extends Audio548651 {
	@Override
	int[] playlistResources() {
		// Index 0 is read as the title; indexes 1 to 4 go into the EXPAND request's extras in this
		// order.
		return new int[] {R.string.audio548642_playlist, R.array.audio548642_files, R.array.audio548642_titles,
				R.array.audio548642_descriptions, R.array.audio548642_track_types};
	}

	@Override
	String playlistPrefix() {
		return Audio548642_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio548642_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isPlaylistBusy() {
		// onCreate sends no load request while this reports a load or an expansion in progress.
		return Audio548642_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getPlaylist() {
		return Audio548642_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio548642_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	RemoteInfoTask.Listener createInfoListener(AudioItem item) {
		return new Audio548642RemoteInfoListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio548642TrackInfoCallback(this, item);
	}

	@Override
	Runnable createResetRunnable(AudioItem item) {
		return new Audio548642TrackInfoResetRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio548642ErrorRunnable(this);
	}
}
