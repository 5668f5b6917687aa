/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time. The playlist from the last successful load or expand is kept in a static
 * field. Expand builds on that playlist and save writes it, so a load or setCurrentPlaylist must
 * come first. Each step writes its PlaylistStatus to shared preferences, so static helpers like
 * getStatus and isLoading can read it without a service instance. Results go out as local
 * broadcasts. A cancel intent is handled early in onStartCommand, which flags the service and
 * cancels the running loader or expander.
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

public class Audio548426_PlaylistManager extends IntentService {

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.broadcast.ERROR";
	
	public static final String ACTION_LOAD = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev638528.app990875.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev638528.app990875.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev638528.app990875.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev638528.app990875.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev638528.app990875.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev638528.app990875.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev638528.app990875.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev638528.app990875.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev638528.app990875.PlaylistManager.extra.STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager";
	
	/**
	 * Static so the playlist outlives each service instance and the static getter can return it
	 * between intents.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so a cancel request or onDestroy can reach whichever loader or expander is in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set once a cancel arrives and never cleared in this class; load and expand check it before
	 * reporting success.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio548426_PlaylistManager() {
		super("Audio548426_PlaylistManager");
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548426_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
	 * cancelled load leaves the status as the caller set it (LOADING); a failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = timestamp - loader.lastModified;
					// With the one-day default, a file last modified 25 hours ago has age
					// 90,000,000 > 86,400,000, which makes it STALE. A modification time in the
					// future (negative age) is also STALE.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// loadPlaylist does not set currentPlaylist itself; onHandleIntent does that
					// after checking for cancellation.
					playlist = loader.createPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
    /**
     * Get the playlist status.
     * Have to reload preferences as they can be modified in the service
     *
     * @param context The context the playlist manager is executing within
     * @return The playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	// valueOf needs the stored string to be a constant name, which is what updateStatus
        	// writes.
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev638528.app990875.Audio548426.PlaylistManager.";
    }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well, so callers that wait on a load also wait on an
        // expand.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
    		updateStatus(PlaylistStatus.SAVING);
   		    // The loader field now wraps the playlist being written; onDestroy leaves it alone
   		    // while the status is SAVING.
   		    loader = new Playlist.PlaylistLoader(playlist);
   		    if (loader != null) {
   		    	try {
   		    		loader.save(this, filename);
   		    		updateStatus(PlaylistStatus.SAVED);
   		    		Intent intent = new Intent();
   		    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
   		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
   		    		intent.putExtra(EXTRA_FILENAME, filename);
   		    		broadcastManager.sendBroadcast(intent);
   		    		// Returning here skips the shared failure path below. That path runs after an
   		    		// IOException or a rejected argument.
   		    		return;
   	    		}
   		    	catch (IOException e) {
   		    		e.printStackTrace();
   		    	}
   		    }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
	
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        // The field is set first for same-instance readers. commit then writes synchronously, so
        // getStatus elsewhere sees the new value as soon as this returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name; filename and playlist id are added
		// only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so a partly written file is less likely; an
		// expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so even a bad request
				// briefly reports as loading.
				updateStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	            if (filename != null && !"".equals(filename)) {
	            	final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	// Cancellation overrides the result: even a successfully loaded playlist is
	            	// dropped, and currentPlaylist is left unchanged.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		updateStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename,null);
	            		return;
	            	}
	            	// Status here is STALE, NOT_FOUND or ERROR_LOADING.
	            	if (playlist == null) {
	            		Intent i = new Intent();
	            		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		i.addCategory(Intent.CATEGORY_DEFAULT);
	            		i.putExtra(EXTRA_STATUS, status.name());
	            		i.putExtra(EXTRA_FILENAME, filename);
	            		broadcastManager.sendBroadcast(i);
	            	}
	            	else {
	            		if (playlist != null) {
	            			Intent i = new Intent();
		            		i.setAction(BROADCAST_PLAYLIST_LOADED);
		            		i.addCategory(Intent.CATEGORY_DEFAULT);
		            		// currentPlaylist changes only on a successful, uncancelled load.
		            		currentPlaylist = playlist;
			            	i.putExtra(EXTRA_FILENAME, filename);
			            	i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(i);	
	            		}
	            	}
	            }
	            else {
	            	updateStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename,null);
	            }
	            return;
			}
			if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so a concurrent setCurrentPlaylist cannot change the base partway
				// through the expand.
				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
		            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String filename = intent.getStringExtra(EXTRA_FILENAME);
		            // Only an empty filename disables saving here; a null one passes, and
		            // savePlaylist then reports ERROR_SAVING.
		            final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		            Playlist playlist = null;
	            	if (cancelled) {
	            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null,basePlaylist.id);
	            		return;
	            	}
	            	else {
	            		if (basePlaylist != null) {
		            		Resources resources = getResources();
		            		if (resources != null) {
		            			// The expanded playlist keeps the base playlist's id and name, and
		            			// lines below copy its description, artist, album and artwork.
		            			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
				            	if (expander != null) {
							        String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = basePlaylist.description;
									expander.artist = basePlaylist.artist;
									expander.album = basePlaylist.album;
									expander.artwork = basePlaylist.artwork;
									// The four resource arrays are passed together, one entry per
									// new track in each array.
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				            	}		            			
		            		}
	            		}
	            	}
	            	// Checked after building, because a cancel from the main thread can arrive
	            	// while addTracks runs.
	            	if (expander != null && expander.isCancelled()) {
	            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null,basePlaylistId);
	            		return;
	            	}
	            	if (playlist != null) {
	            		// Order: EXPANDED status, AudioService notified, currentPlaylist replaced,
	            		// broadcast sent. An optional save then moves the status on to SAVING and
	            		// SAVED or ERROR_SAVING.
	            		updateStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(playlist);
	            		if (playlist != null) {
			            	Intent i = new Intent();
		            		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		i.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = playlist;
		            		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            		broadcastManager.sendBroadcast(i);
	            		}
	            		if (saveAfter) {
	            			savePlaylist(playlist, filename);
	            		}
	            	}
	            	else {
	            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null,basePlaylistId);
	            	}
	            }
	            else {
	            	updateStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null,null);
	            }
	            return;
			}
			if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid; setting it here
				// covers the failure path too.
				updateStatus(PlaylistStatus.SAVING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	   		    savePlaylist(currentPlaylist, filename);
	            return;
			}
			if (ACTION_CANCEL.equals(action)) {
	   		    // All cancel work was already done in onStartCommand; the queued intent needs
	   		    // nothing more.
	   		    return;
			}
		}
	}    

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy rather than waiting in the queue. The intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
