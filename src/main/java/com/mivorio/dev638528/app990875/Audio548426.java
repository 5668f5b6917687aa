/*
 * Lets Audio548651 run the audio screen for Audio548426_PlaylistManager's playlist by overriding
 * its hooks. The hooks supply the resource IDs that onCreate and expandPlaylist read and the
 * action prefix, load intent and current playlist of this manager. They also build the helpers
 * that showTrackInfo posts to the UI thread, each bound to this activity.
 */
package com.mivorio.dev638528.app990875;

import android.content.Intent;

/**
 * The audio screen of Audio548426_PlaylistManager's playlist, with its own resources and helpers.
 */
public class Audio548426 extends Audio548651 {
	@Override
	int[] playlistResources() {
		// The order matters: Audio548651 uses index 0 as the screen title and sends 1 to 4 as the
		// files, titles, descriptions and track types extras of the EXPAND request.
		return new int[] {R.string.audio548426_playlist, R.array.audio548426_files, R.array.audio548426_titles,
				R.array.audio548426_descriptions, R.array.audio548426_track_types};
	}

	@Override
	String playlistPrefix() {
		return Audio548426_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio548426_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isPlaylistBusy() {
		// Only the loading check is used here, while the other two screens ask
		// isLoadingOrExpanding; onCreate starts a load only when this returns false.
		return Audio548426_PlaylistManager.isLoading(this);
	}

	@Override
	Playlist getPlaylist() {
		return Audio548426_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio548426_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	RemoteInfoTask.Listener createInfoListener(AudioItem item) {
		return new Audio548426RemoteInfoListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio548426TrackInfoCallback(this, item);
	}

	@Override
	Runnable createResetRunnable(AudioItem item) {
		return new Audio548426TrackInfoResetRunnable(this, item);
	}

	@Override
	Runnable createErrorRunnable() {
		return new Audio548426ErrorRunnable(this);
	}
}
