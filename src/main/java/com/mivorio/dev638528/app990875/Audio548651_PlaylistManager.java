/*
 * An IntentService that loads, expands and saves one playlist on its worker thread, handling one
 * intent at a time and reporting each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader, checks its age and keeps the result in the static loadedPlaylist. An
 * expand builds a new playlist from loadedPlaylist plus four resource string arrays through
 * Playlist.PlaylistExpander, then replaces it. A save writes loadedPlaylist, so expand and save
 * need a prior successful load or setLoadedPlaylist. Each status change is also written to shared
 * preferences, so other components can poll progress through readStatus, and a cancel arriving on
 * the main thread sets volatile flags that the worker checks.
 */
package com.mivorio.dev638528.app990875;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548651_PlaylistManager extends IntentService {
	/** ACTION_LOAD Carga la playlist del fichero EXTRA_FILENAME; si EXTRA_MAX_AGE_MILLISECS > 0 y el fichero
	 *  es más viejo (o de edad negativa) no se carga, retorna null y Status STALE.
	 *  Si 0 se carga sin mirar la edad.
	*/
	public static final String ACTION_LOAD = "com.mivorio.dev638528.app990875.Audio548651.PlaylistManager.action.LOAD";
	/** ACTION_CANCEL Cancela carga y expansion  */
	public static final String ACTION_CANCEL = "com.mivorio.dev638528.app990875.Audio548651.PlaylistManager.action.CANCEL";        
	/** ACTION_EXPAND Expande loadedPlaylist en memoria con los string arrays de recursos de los extras
	 *  extra.FILES_RES_ID, 
	 *  extra.TITLES_RES_ID,
	 *  extra.DESCRIPTIONS_RES_ID,
	 *  extra.TRACK_TYPES_RES_ID
	 *  Con extra.SAVE_AFTER_EXPANDING la guarda después en extra.FILENAME.
	*/
	public static final String ACTION_EXPAND = "com.mivorio.dev638528.app990875.Audio548651.PlaylistManager.action.EXPAND";
	/** ACTION_SAVE Guarda loadedPlaylist en el fichero EXTRA_FILENAME.
	 *  Playlist nula o nombre nulo o vacio -> ERROR_SAVING
	*/
	public static final String ACTION_SAVE = "com.mivorio.dev638528.app990875.Audio548651.PlaylistManager.action.SAVE";
	
	/**
	 * PREFIX names the broadcasts, while EXTRA_PREFIX builds the extras keys, so receivers must
	 * read extras with these constants rather than with PREFIX.
	 */
	private static final String PREFIX = "com.mivorio.dev638528.app990875.Audio548651.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev638528.app990875.Audio548651.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev638528.app990875.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final int ONE_SECOND = 1000;
	public static final int ONE_MINUTE = 60 * ONE_SECOND;
	public static final int ONE_HOUR = 60 * ONE_MINUTE;
	/**
	 * 24 * ONE_HOUR is computed in int as 86,400,000, which fits below Integer.MAX_VALUE, and is
	 * only then widened to long.
	 */
	public static final long ONE_DAY = 24 * ONE_HOUR;
	/**
	 * Default age limit used when a load intent carries no EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long FILE_NO_MAX_EDAD = ONE_DAY;
	/**
	 * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * Kept in memory so broadcasts can report it, and mirrored to preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Static, so the playlist outlives this service instance, which stops itself once its queue is
	 * empty, and stays in the process for the next expand or save intent.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate, before any intent is handled, and used by every broadcast.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio548651_PlaylistManager() {
		super("Audio548651_PlaylistManager");
	}


	/**
	 * Passes 0 as the maximum age, so loads built here ignore how old the file is.
	 */
	static Intent createLoadIntent(Context ctx, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD,null, ctx, Audio548651_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}
/**
 * Returns the playlist only when it loaded and passed the age check, otherwise null. The reason is
 * left in status, and a cancel is left for the caller to detect.
 */
private Playlist loadPlaylist(String playlistFilename, long fileMaxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from when this load started.
				long now = System.currentTimeMillis();  
				playlistStore.load(this, playlistFilename);
				// On cancel this returns null without setting a status, so the status stays as the
				// caller left it; a failed load is ERROR_LOADING.
				if (playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistStore.isCancelled() || playlistStore.hasFailed())
					return playlist;
				long fileAge = now - playlistStore.lastModified;
				// With a limit of ONE_DAY, a file modified two hours ago has age 7,200,000 and
				// loads as FRESH. A file whose modification time is in the future has a negative
				// age and is STALE unless the limit is 0 or less.
				if (fileMaxAgeMillis <= 0 || ((fileAge >= 0) && (fileAge <= fileMaxAgeMillis ))) {   
					playlist = playlistStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist and
					// broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else{
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Can be called from any component with a context, with no running service. It returns UNKNOWN
	 * until setStatus has stored a value.
	 */
	static PlaylistStatus readStatus (ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")){
			// Stored values come from status.name() in setStatus, so valueOf maps them back to the
			// same constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	public static String getPrefix(){
		return PREFIX;
	}
	/**
	 * Processes only one intent at a time. Does not support multiple intents at a time. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to FILE_NO_MAX_EDAD, whereas createLoadIntent sends 0
				// and so turns the age check off.
				final long fileMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FILE_NO_MAX_EDAD);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					Playlist playlist = loadPlaylist(playlistFilename, fileMaxAgeMillis);
					// A cancel from the service flag, the loader or the expander outranks any
					// result, so a playlist loaded just before the cancel is dropped and not
					// stored.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename,null);
					} else if(playlist != null){
						if(playlist != null){
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist=playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
							intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentLoaded);
						}
					} else{ 
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcaster.sendBroadcast(intentNotLoaded);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the playlist kept by an earlier load, expand or
				// setLoadedPlaylist. When there is none, it falls through to ERROR_EXPANDING with
				// no id.
				Playlist fromPlaylist = loadedPlaylist; /** expand loadedPlaylist */
				String playlistId =null;
				Playlist toPlaylist = null;
				boolean saveAfterExpanding = false;
				if(fromPlaylist != null) {
					playlistId = fromPlaylist.id;
					// All four string-array ids must be supplied. The arrays are passed together
					// to addTracks, which presumably pairs their entries by index.
					final int filesStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save, but a null one does not. With the flag
					// set, savePlaylist then rejects the null name with ERROR_SAVING after the
					// expansion succeeds.
					saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					} else if (fromPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the source id and name, and lines below copy
							// its artist, artwork, album and genre, so only the tracks come from
							// the resources.
							playlistExpander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
							if (playlistExpander != null) {
								String[] fileNames = res.getStringArray(filesStringArrayResId);
								String[] titles = res.getStringArray(titlesStringArrayResId);
								String[] descriptions = res.getStringArray(descriptionsStringArrayResId);
								String[] trackTypes = res.getStringArray(trackTypesStringArrayResId);
								playlistExpander.artist = fromPlaylist.artist;
								playlistExpander.artwork = fromPlaylist.artwork;
								playlistExpander.album = fromPlaylist.album;
								playlistExpander.genre = fromPlaylist.genre;
								toPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand or onDestroy while
					// addTracks ran, and that outranks a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (toPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(toPlaylist);
						if(toPlaylist != null){
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later
							// ACTION_SAVE writes the expanded version.
							loadedPlaylist=toPlaylist;
							intentExpanded.putExtra(EXTRA_PLAYLIST_ID, toPlaylist.id);
							broadcaster.sendBroadcast(intentExpanded);
						}
						if (saveAfterExpanding)
							savePlaylist(toPlaylist, playlistFilename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else{ 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever loadedPlaylist holds at this moment; savePlaylist reports
				// ERROR_SAVING when it is null.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, playlistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	// Save a playlist 
	private void savePlaylist(Playlist playlist, String playlistFilename){
		// Checks the arguments first, so a null playlist, a null name or an empty name ends in
		// ERROR_SAVING and an error broadcast without touching storage.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore means a cancel or onDestroy now targets this saving loader;
			// onDestroy leaves it alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously on the worker thread, so readStatus in another component sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	/**
	 * Carries the current status name, so callers must call setStatus before this. The filename
	 * and id are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Static accessors let other components read or seed the playlist that expand and save act on,
	 * without a running service.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}
	static boolean isExpanding(ContextWrapper app) {
		return Audio548651_PlaylistManager.readStatus(app) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Each helper reads the persisted status, so a status left at LOADING or EXPANDING by a killed
	 * process still reads as busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = Audio548651_PlaylistManager.readStatus(app);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper app) {
		PlaylistStatus status = Audio548651_PlaylistManager.readStatus(app);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so teardown does not flag a write that
		// is in progress; an expander still pending or running is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if(playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so a cancel
		// takes effect at once instead of waiting in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Checked by onHandleIntent after a load and before an expansion starts.
				cancelled = true; 
				if(playlistStore != null)
				{
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null)
				{ 
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel on any loader
				// or expander still pending or running.
				stopSelf(); 
			}
		}
		// The super call still queues ACTION_CANCEL, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
