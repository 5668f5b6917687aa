/*
 * Shows one audio screen, and subclasses pick its playlist service, resources and helper classes
 * by overriding the hook methods. onCreate registers two local receivers, starts and binds
 * AudioCacheService and asks the playlist service to load this class's playlist file. A
 * PLAYLIST_NOT_LOADED reply leads to expandPlaylist, and the other replies fill the list. A tap
 * opens dialog 3 and starts a RemoteInfoTask; showTrackInfo takes the result and posts a helper
 * that fills the trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev638528.app990875;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio screen: lists its playlist, kept by its own playlist service, shows a tapped track's
 * info in dialog 2 (dialog 3 while it is fetched), and downloads, cancels or deletes a track's file
 * on a long press through AudioCacheService. Audio548426 and Audio548642 are the same screen with
 * their own playlist service, resources and helper classes.
 */
public class Audio548651 extends AppCompatActivity {
	/**
	 * The trackInfo fields are filled by the helpers on the UI thread just before showDialog(2):
	 * the title becomes the dialog title and prepareTrackInfoDialog turns the others into
	 * trackInfoText.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True once a helper has filled the fields; resetTrackInfoState sets it back to false.
	 */
	boolean showingTrackInfo;
	/**
	 * Set by the remote info listeners for error status -1 or -3; resetTrackInfoState leaves it as
	 * it is.
	 */
	String lastBadHtml;

	private String trackInfoText;
	private RemoteInfoTask trackInfoTask;
	/**
	 * Holds a copy of the current playlist's tracks, replaced whole by showPlaylist; the adapter
	 * indexes it by row position.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * Null until the binding connects and again after a disconnect; in that state long presses do
	 * nothing and rows show the READY label.
	 */
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the not-loaded reply is handled apart: PLAYLIST_LOADED and PLAYLIST_EXPANDED
			// both redraw from getPlaylist, and showPlaylist ignores a null playlist.
			if ((playlistPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showPlaylist(getPlaylist());
			}
		}
	};

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache change redraws every row, so each state label is read again from
			// cacheService.
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// The cache file is made current as soon as the binding exists, because onStart may
			// already have run while cacheService was still null.
			showOwnCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** The playlist's name, then its files, titles, descriptions and track types arrays. */
	int[] playlistResources() {
		return new int[] {R.string.audio548651_playlist, R.array.audio548651_files, R.array.audio548651_titles,
				R.array.audio548651_descriptions, R.array.audio548651_track_types};
	}

	String playlistPrefix() {
		return Audio548651_PlaylistManager.getPrefix();
	}

	Intent createLoadIntent(String filename) {
		return Audio548651_PlaylistManager.createLoadIntent(this, filename);
	}

	boolean isPlaylistBusy() {
		return Audio548651_PlaylistManager.isLoadingOrExpanding(this);
	}

	Playlist getPlaylist() {
		return Audio548651_PlaylistManager.getLoadedPlaylist();
	}

	void setPlaylist(Playlist playlist) {
		Audio548651_PlaylistManager.setLoadedPlaylist(playlist);
	}

	RemoteInfoTask.Listener createInfoListener(AudioItem item) {
		return new Audio548651RemoteInfoListener(this, item);
	}

	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio548651TrackInfoCallback(this, item);
	}

	Runnable createResetRunnable(AudioItem item) {
		return new Audio548651TrackInfoResetRunnable(this, item);
	}

	Runnable createErrorRunnable() {
		return new Audio548651ErrorRunnable(this);
	}

	String playlistFile() {
		// Named after the runtime class, so an Audio548426 screen uses "Audio548426.playlist" and
		// each subclass keeps its own file.
		return getClass().getSimpleName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_layout);
		// Index 0 of playlistResources is the name string, shown until a loaded playlist supplies
		// its own name.
		setTitle(playlistResources()[0]);
		RecyclerView list = (RecyclerView) findViewById(R.id.track_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(adapter);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The actions are built from this screen's playlist prefix, so the receiver reacts to its
		// own playlist service's broadcasts.
		IntentFilter playlistFilter = new IntentFilter(playlistPrefix() + "broadcast.PLAYLIST_LOADED");
		playlistFilter.addAction(playlistPrefix() + "broadcast.PLAYLIST_EXPANDED");
		playlistFilter.addAction(playlistPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev638528.app990875.AudioCache.broadcast.STATUS_CHANGE");
		cacheFilter.addAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.DOWNLOADED");
		cacheFilter.addAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.DELETED");
		cacheFilter.addAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.LOADED");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		// Starting the service keeps it running apart from this screen; the binding gives the
		// direct reference used for row states and long presses and is undone in onDestroy.
		startService(new Intent("com.mivorio.dev638528.app990875.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (!isPlaylistBusy()) {
			startService(createLoadIntent(playlistFile()));
		}
	}

	/** One AudioCacheService serves every screen: a screen that comes to the front makes its own file current. */
	@Override
	protected void onStart() {
		super.onStart();
		if (cacheService != null) {
			showOwnCache();
		}
	}

	private void showOwnCache() {
		// The cache file is also named per class, so a screen coming to the front, for example
		// Audio548642, switches the shared service to "Audio548642.cache".
		cacheService.setCacheFile(getClass().getSimpleName() + ".cache");
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Each receiver and the binding registered in onCreate is released here.
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Sets a base playlist as the service's current one and asks for it to be expanded with this
	 * screen's tracks and saved, so that the next start loads it.
	 */
	private void expandPlaylist() {
		int[] resources = playlistResources();
		// The base playlist is set on the manager before the EXPAND request is sent.
		setPlaylist(new Playlist(getClass().getSimpleName(), getString(resources[0])));
		// The load intent names this screen's own service; only the action changes.
		Intent intent = createLoadIntent(playlistFile()).setAction(playlistPrefix() + "action.EXPAND");
		// The four array IDs travel under Audio548651_PlaylistManager's extra keys even for
		// subclasses that use other managers.
		intent.putExtra(Audio548651_PlaylistManager.EXTRA_FILES_RES_ID, resources[1]);
		intent.putExtra(Audio548651_PlaylistManager.EXTRA_TITLES_RES_ID, resources[2]);
		intent.putExtra(Audio548651_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, resources[3]);
		intent.putExtra(Audio548651_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, resources[4]);
		intent.putExtra(Audio548651_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		if (playlist != null) {
			setTitle(playlist.name);
			// Clearing and then adding replaces the rows at once, before a single
			// notifyDataSetChanged.
			tracks.clear();
			tracks.addAll(playlist.tracks);
			adapter.notifyDataSetChanged();
		}
	}

	private void requestTrackInfo(AudioItem item) {
		// Dialog 3 is shown before the task starts; Audio548426's and Audio548642's helpers each
		// remove it before they show dialog 2 or the toast.
		showDialog(3);
		// The task is kept until clearTrackInfoCache drops it; a second tap before then replaces
		// the reference.
		trackInfoTask = new RemoteInfoTask(item.file, createInfoListener(item));
		trackInfoTask.execute();
	}

	/**
	 * Downloads a track that is not downloaded, cancels one that is on its way and deletes one that
	 * is downloaded.
	 */
	private boolean changeDownload(AudioItem item) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheState state = cacheService.getCacheItem(item.file).status;
		// A downloaded track is deleted whatever its status says; otherwise QUEUED or DOWNLOADING
		// cancels the download and READY or any other state starts downloadDefault. Returning true
		// consumes the long press, while false while unbound leaves it unhandled.
		if (cacheService.isDownloaded(item.file)) {
			cacheService.deleteCachedFile(item.file);
		} else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
			cacheService.cancelDownload(item.file);
		} else {
			cacheService.downloadDefault(item.file);
		}
		return true;
	}

	/**
	 * Called from the lookup's thread; the screen's own helpers then run on the UI thread.
	 */
	void showTrackInfo(AudioItem item, final TrackMetadata metadata) {
		// There are three outcomes. No metadata posts the error toast, metadata without trackInfo
		// posts the reset helper with title and description only, and anything else runs the
		// callback. Each is posted with runOnUiThread, because dialogs and views must be touched
		// on that thread.
		if (metadata == null) {
			runOnUiThread(createErrorRunnable());
		} else if (metadata.trackInfo == null) {
			runOnUiThread(createResetRunnable(item));
		} else {
			// The callback is built on the calling thread and only its onTrackInfo call is
			// deferred; metadata is final so that the anonymous Runnable can capture it.
			final TrackInfoCallback callback = createTrackInfoCallback(item);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onTrackInfo(metadata.trackInfo);
				}
			});
		}
	}

	/**
	 * Drops the previous track's dialog and fields.
	 */
	static void resetTrackInfoState(Audio548651 audio) {
		// Removing dialog 2 makes the next showDialog(2) build it again through onCreateDialog; a
		// kept dialog would still show the previous track's title and text.
		audio.removeDialog(2);
		audio.showingTrackInfo = false;
		audio.trackInfoText = null;
		audio.trackInfoTitle = null;
		audio.trackInfoArtist = null;
		audio.trackInfoAlbum = null;
		audio.trackInfoYear = null;
		audio.trackInfoShoutcast = null;
		audio.trackInfoDescription = null;
	}

	/**
	 * Builds dialog 2's text from the fields, leaving out the empty ones.
	 */
	static void prepareTrackInfoDialog(Audio548651 audio) {
		// formats is paired with values index by index, so track_info_lines needs at least five
		// entries in the order artist, album, year, shoutcast, description.
		String[] formats = audio.getResources().getStringArray(R.array.track_info_lines);
		String[] values = {audio.trackInfoArtist, audio.trackInfoAlbum, audio.trackInfoYear,
				audio.trackInfoShoutcast, audio.trackInfoDescription};
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (!TextUtils.isEmpty(values[i])) {
				// Example: artist "A", album "", year "1999", shoutcast "", description "B" gives
				// three formatted lines. The newline is added only once text is non-empty, so
				// there is none at the start.
				text.append(text.length() > 0 ? "\n" : "").append(String.format(formats[i], values[i]));
			}
		}
		audio.trackInfoText = text.toString();
	}

	/**
	 * Drops the finished lookup.
	 */
	static void clearTrackInfoCache(Audio548651 audio) {
		// Only the reference is dropped; the task is not cancelled here.
		audio.trackInfoTask = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// The title and message are read only when the dialog is created, which is why the
			// helpers fill the fields before calling showDialog(2).
			return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			return new AlertDialog.Builder(this).setMessage(R.string.fetching_track_info).create();
		}
		// Any other id falls back to the activity's default handling.
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.menu_about, Menu.NONE, R.string.menu_about);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_about) {
			startActivity(new Intent(this, MivorioAboutActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			holder.description.setText(item.description);
			holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
			// Before the binding connects, every row shows the READY label.
			CacheItem.CacheState state = cacheService == null ? CacheItem.CacheState.READY
					: cacheService.getCacheItem(item.file).status;
			// The state's ordinal indexes cache_states, so that array must follow the order in
			// which CacheState declares its values.
			holder.state.setText(getResources().getStringArray(R.array.cache_states)[state.ordinal()]);
			// The listeners are set again on each bind because holders are recycled, and each must
			// capture the item for its current position.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requestTrackInfo(item);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return changeDownload(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	static final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView state;

		TrackHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.track_title);
			description = (TextView) view.findViewById(R.id.track_description);
			state = (TextView) view.findViewById(R.id.track_state);
		}
	}
}
