/*
 * Robolectric tests of the three launcher screens built on Audio548651. On a first start a screen
 * expands its playlist and saves it; on the next start it loads it as FRESH. Tapping a track
 * served by a TestServer shows its tag in a dialog or, for an HTML page, a toast. Before each test
 * the static playlists are reset and the cache service is bound, and Host.waitFor polls for
 * results that arrive later.
 */
package com.mivorio.dev638528.app990875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
	private Application app;
	private final Host host = new Host();

	@Before
	public void startHost() {
		app = RuntimeEnvironment.getApplication();
		// The playlist managers hold playlists statically, so each one is cleared to keep one
		// test's playlist from reaching the next.
		Audio548426_PlaylistManager.setCurrentPlaylist(null);
		Audio548642_PlaylistManager.setCurrentPlaylist(null);
		Audio548651_PlaylistManager.setLoadedPlaylist(null);
		host.bindCacheService();
	}

	/** Starts the screen as the launcher does and waits until its list shows the tracks. */
	private ActivityController<? extends Audio548651> launch(Class<? extends Audio548651> screen, int tracks) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
		ResolveInfo entry = app.getPackageManager().resolveActivity(launcher, 0);
		// The manifest must list the screen as a launcher entry under its own class name.
		assertEquals(screen.getName(), entry.activityInfo.name);
		ActivityController<? extends Audio548651> controller = Robolectric.buildActivity(screen, launcher).setup();
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.track_list);
		// The list fills later than setup returns, so the wait is for one row per track.
		host.waitFor(() -> list.getChildCount() == tracks);
		return controller;
	}

	private static String row(Audio548651 screen, int position, int view) {
		// getChildAt counts the rows the RecyclerView has laid out, not adapter positions.
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
		return ((TextView) list.getChildAt(position).findViewById(view)).getText().toString();
	}

	@Test
	public void screensExpandAndSaveTheirPlaylistOnTheFirstStartAndLoadItOnTheNext() throws Exception {
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
		// There must be exactly three launcher entries, one for each screen.
		assertEquals(3, entries.size());
		ActivityController<? extends Audio548651> first = launch(Audio548642.class, 3);
		// The first start must end with the expanded playlist saved.
		host.waitFor(() -> Audio548642_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
		assertEquals("Evening Stories", first.get().getTitle());
		assertEquals("The Lighthouse", row(first.get(), 0, R.id.track_title));
		assertEquals("A keeper and a storm", row(first.get(), 0, R.id.track_description));
		first.destroy();

		// Clearing the in-memory playlist makes the next launch read the saved file, and the
		// status must then be FRESH.
		Audio548642_PlaylistManager.setCurrentPlaylist(null);
		Audio548651 next = launch(Audio548642.class, 3).get();
		assertEquals(PlaylistStatus.FRESH, Audio548642_PlaylistManager.readStatus(app));
		assertEquals("The Last Train", row(next, 2, R.id.track_title));

		shadowOf(next).clickMenuItem(R.id.menu_about);
		assertEquals(MivorioAboutActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Saves a playlist of a tagged track, a track without tag and an HTML page for the screen, then
	 * taps each: the first two show dialog 2, the last the toast.
	 */
	private void tapTracks(Class<? extends Audio548651> screenClass) throws Exception {
		// try-with-resources stops the server after the taps.
		try (TestServer server = new TestServer()) {
			Playlist playlist = new Playlist("tapped", "Tapped");
			playlist.tracks.add(new AudioItem(server.url("/tagged.mp3"), "Tagged", "With a tag", "mp3"));
			playlist.tracks.add(new AudioItem(server.url("/plain.mp3"), "Plain", "Without tag", "mp3"));
			playlist.tracks.add(new AudioItem(server.url("/page"), "Page", "", "mp3"));
			// The file is named after the screen's simple class name plus .playlist, which is
			// where the launched screen finds its playlist.
			new Playlist.PlaylistLoader(playlist).save(app, screenClass.getSimpleName() + ".playlist");
			Audio548651 screen = launch(screenClass, 3).get();
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);

			list.getChildAt(0).performClick();
			// The tag is read from the server's answer, so the test waits until the screen reports
			// the dialog as shown.
			host.waitFor(() -> screen.showingTrackInfo);
			assertEquals("The Artist|The Album|1999|With a tag", screen.trackInfoArtist + "|" + screen.trackInfoAlbum
					+ "|" + screen.trackInfoYear + "|" + screen.trackInfoDescription);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Artist: The Artist\nAlbum: The Album\nYear: 1999\nWith a tag",
					((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

			dialog.dismiss();
			list.getChildAt(1).performClick();
			host.waitFor(() -> "Plain".equals(screen.trackInfoTitle));
			// The untagged track gives empty fields, and the dialog shows only the description.
			assertEquals("", screen.trackInfoArtist);
			assertEquals("Without tag", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

			ShadowDialog.getLatestDialog().dismiss();
			list.getChildAt(2).performClick();
			// The page is an HTML answer, not audio, so the screen shows the toast and records the
			// page's address as lastBadHtml.
			host.waitFor(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(server.url("/page"), screen.lastBadHtml);
		}
	}

	@Test
	public void audio548426ShowsTrackInfo() throws Exception {
		// Each screen class runs the same taps against its own playlist file.
		tapTracks(Audio548426.class);
	}

	@Test
	public void audio548642ShowsTrackInfo() throws Exception {
		tapTracks(Audio548642.class);
	}

	@Test
	public void audio548651ShowsTrackInfo() throws Exception {
		tapTracks(Audio548651.class);
	}
}
