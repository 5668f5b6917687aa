/*
 * Runs the same expand, save, load, cancel and error steps against three playlist IntentServices:
 * Audio548426_PlaylistManager, Audio548642_PlaylistManager and Audio548651_PlaylistManager. Each
 * test reaches them through the Service adapters in SERVICES. run starts an intent and polls
 * through Host until the manager's static status and the last local broadcast both match what is
 * expected. Setup resets each manager's current playlist and registers one receiver for every
 * manager's broadcasts, so each test starts with no playlist and an empty broadcast list.
 */
package com.mivorio.dev638528.app990875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
	/** One playlist service through its own names. */
	private abstract static class Service {
		/**
		 * The IntentService class that explicit intents are addressed to.
		 */
		final Class<? extends IntentService> type;
		/**
		 * Prefix that "action.*" and "broadcast.*" names are appended to.
		 */
		final String prefix;

		Service(Class<? extends IntentService> type, String prefix) {
			this.type = type;
			this.prefix = prefix;
		}

		abstract PlaylistStatus status();

		abstract Playlist current();

		abstract void setCurrent(Playlist playlist);

		abstract Intent loadIntent(String filename);
	}

	/**
	 * The managers spell their static accessors differently (getStatus or readStatus,
	 * getCurrentPlaylist or getLoadedPlaylist); these adapters map all three onto one shape.
	 */
	private static final Service[] SERVICES = {
		new Service(Audio548426_PlaylistManager.class, Audio548426_PlaylistManager.getActionPrefix()) {
			PlaylistStatus status() { return Audio548426_PlaylistManager.getStatus(app); }
			Playlist current() { return Audio548426_PlaylistManager.getCurrentPlaylist(); }
			void setCurrent(Playlist playlist) { Audio548426_PlaylistManager.setCurrentPlaylist(playlist); }
			Intent loadIntent(String filename) { return Audio548426_PlaylistManager.createLoadIntent(app, filename); }
		},
		new Service(Audio548642_PlaylistManager.class, Audio548642_PlaylistManager.getActionPrefix()) {
			PlaylistStatus status() { return Audio548642_PlaylistManager.readStatus(app); }
			Playlist current() { return Audio548642_PlaylistManager.getCurrentPlaylist(); }
			void setCurrent(Playlist playlist) { Audio548642_PlaylistManager.setCurrentPlaylist(playlist); }
			Intent loadIntent(String filename) { return Audio548642_PlaylistManager.createLoadIntent(app, filename); }
		},
		new Service(Audio548651_PlaylistManager.class, Audio548651_PlaylistManager.getPrefix()) {
			PlaylistStatus status() { return Audio548651_PlaylistManager.readStatus(app); }
			Playlist current() { return Audio548651_PlaylistManager.getLoadedPlaylist(); }
			void setCurrent(Playlist playlist) { Audio548651_PlaylistManager.setLoadedPlaylist(playlist); }
			Intent loadIntent(String filename) { return Audio548651_PlaylistManager.createLoadIntent(app, filename); }
		},
	};

	/**
	 * Static because the anonymous adapters in SERVICES use it; listen sets it before any adapter
	 * is called.
	 */
	private static Application app;
	/**
	 * JUnit makes a new instance per test, so each test gets a fresh Host and with it a reset
	 * broadcast manager and cache maps.
	 */
	private final Host host = new Host();
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (Service service : SERVICES) {
			// The current playlist is static in each manager; clearing it stops one test's
			// playlist from leaking into the next.
			service.setCurrent(null);
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(service.prefix + "broadcast." + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Keeps the text after the last dot, so "...broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
	 */
	private String lastBroadcast() {
		String action = broadcasts.get(broadcasts.size() - 1).getAction();
		return action.substring(action.lastIndexOf('.') + 1);
	}

	/** Starts the intent and waits for the status and the broadcast that end it. */
	private void run(Service service, Intent intent, PlaylistStatus status, String broadcast) throws Exception {
		broadcasts.clear();
		app.startService(intent);
		// Requires both the status and the last broadcast, because a broadcast can arrive before
		// or after the status changes.
		host.waitFor(() -> service.status() == status && !broadcasts.isEmpty() && lastBroadcast().equals(broadcast));
	}

	private static Intent expandIntent(Service service, String filename) {
		// All three managers receive the extra names declared on Audio548651_PlaylistManager,
		// along with the audio548651 resource arrays.
		return new Intent(service.prefix + "action.EXPAND", null, app, service.type)
				.putExtra(Audio548651_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audio548651_files)
				.putExtra(Audio548651_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audio548651_titles)
				.putExtra(Audio548651_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audio548651_descriptions)
				.putExtra(Audio548651_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audio548651_track_types)
				.putExtra(Audio548651_PlaylistManager.EXTRA_FILENAME, filename)
				.putExtra(Audio548651_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private static Playlist basePlaylist() {
		Playlist base = new Playlist("base", "Base");
		base.description = "about it";
		base.artist = "Artist";
		base.album = "Album";
		base.artwork = "art.png";
		base.genre = "Talk";
		return base;
	}

	/**
	 * Joins the playlist fields with "|" and each track's four fields with commas, so two
	 * playlists compare equal exactly when these fields match.
	 */
	private static String describe(Playlist playlist) {
		StringBuilder text = new StringBuilder(playlist.id + "|" + playlist.name + "|" + playlist.description + "|"
				+ playlist.artist + "|" + playlist.album + "|" + playlist.artwork + "|" + playlist.genre);
		for (AudioItem item : playlist.tracks) {
			text.append("|").append(item.file).append(",").append(item.title).append(",").append(item.description)
					.append(",").append(item.trackType);
		}
		return text.toString();
	}

	private void expandSaveAndLoad(Service service) throws Exception {
		service.setCurrent(basePlaylist());
		run(service, expandIntent(service, "saved.playlist"), PlaylistStatus.SAVED, "PLAYLIST_SAVED");
		Playlist expanded = service.current();
		// The base playlist starts with no tracks; expanding it from the resource arrays yields
		// three, the second titled Static.
		assertEquals(3, expanded.tracks.size());
		assertEquals("Static", expanded.tracks.get(1).title);
		// The expanded playlist must be the very object AudioService queues, not a copy.
		assertSame(expanded, AudioService.getQueue());

		service.setCurrent(null);
		// Reloading the saved file gives FRESH status, content equal to the expanded playlist, and
		// a new queue.
		run(service, service.loadIntent("saved.playlist"), PlaylistStatus.FRESH, "PLAYLIST_LOADED");
		Playlist loaded = service.current();
		assertEquals(describe(expanded), describe(loaded));
		assertSame(loaded, AudioService.getQueue());
	}

	@Test
	public void audio548426ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(SERVICES[0]);
	}

	@Test
	public void audio548642ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(SERVICES[1]);
	}

	@Test
	public void audio548651ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad(SERVICES[2]);
	}

	@Test
	public void oldMissingUnnamedAndUnparsableFilesAreNotLoaded() throws Exception {
		new Playlist.PlaylistLoader(basePlaylist()).save(app, "old.playlist");
		// Backdates the file two days against a one-day EXTRA_MAX_AGE_MILLISECS, so loading it
		// gives STALE.
		app.getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 2 * Audio548651_PlaylistManager.ONE_DAY);
		try (FileOutputStream out = app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
			out.write("{ not json".getBytes("UTF-8"));
		}
		for (Service service : SERVICES) {
			run(service, service.loadIntent("old.playlist").putExtra(Audio548651_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					Audio548651_PlaylistManager.ONE_DAY), PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
			run(service, service.loadIntent("none.playlist"), PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
			run(service, service.loadIntent(""), PlaylistStatus.ERROR_LOADING, "ERROR");
			// A file that is not JSON gives ERROR_LOADING but broadcasts PLAYLIST_NOT_LOADED,
			// unlike the empty name, which broadcasts ERROR.
			run(service, service.loadIntent("broken.playlist"), PlaylistStatus.ERROR_LOADING, "PLAYLIST_NOT_LOADED");
			// run cleared the list, so index 0 is this load's broadcast, and its EXTRA_STATUS
			// carries the status name.
			assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(Audio548651_PlaylistManager.EXTRA_STATUS));
			assertNull(service.current());
		}
	}

	@Test
	public void saveWithoutPlaylistIsErrorSaving() throws Exception {
		for (Service service : SERVICES) {
			run(service, new Intent(service.prefix + "action.SAVE", null, app, service.type)
					.putExtra(Audio548651_PlaylistManager.EXTRA_FILENAME, "x.playlist"), PlaylistStatus.ERROR_SAVING, "ERROR");
		}
	}

	@Test
	public void cancelBeforeAQueuedLoadCancelsIt() throws Exception {
		new Playlist.PlaylistLoader(basePlaylist()).save(app, "saved.playlist");
		for (final Service service : SERVICES) {
			ServiceController<? extends IntentService> controller = Robolectric.buildService(service.type).create();
			Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			// Pausing the worker queues both the load and the cancel before either runs. After
			// unPause the load is expected to end CANCELLED_LOADING with an ERROR broadcast and no
			// playlist.
			shadowOf(worker).pause();
			controller.withIntent(service.loadIntent("saved.playlist")).startCommand(0, 1);
			controller.withIntent(new Intent(service.prefix + "action.CANCEL", null, app, service.type)).startCommand(0, 2);
			broadcasts.clear();
			shadowOf(worker).unPause();
			host.waitFor(() -> service.status() == PlaylistStatus.CANCELLED_LOADING && !broadcasts.isEmpty());
			assertEquals("ERROR", lastBroadcast());
			assertNull(service.current());
		}
	}
}
