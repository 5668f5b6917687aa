/*
 * Runs AudioCacheService downloads end to end against a local TestServer under Robolectric, then
 * checks cache item states, files on external storage and the local broadcasts that follow. Each
 * test starts from a freshly bound service whose map is test.cache. One receiver, registered in
 * setup, collects AudioCache and FileDownloader broadcasts into a list. PROGRESS broadcasts are
 * the exception: for those it records the progress shown by the download notification.
 * Host.waitFor runs started services and the main looper between polls, so tests wait on
 * conditions instead of fixed sleeps.
 */
package com.mivorio.dev638528.app990875;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Every action and extra name is this package prefix plus a component-specific suffix, such as
	 * "AudioCache.broadcast.DOWNLOADED"; received and sendDownloader build their names the same
	 * way.
	 */
	private static final String PREFIX = "com.mivorio.dev638528.app990875.";
	private Application app;
	private Host host;
	private AudioCacheService service;
	private TestServer server;
	/**
	 * Holds every non-PROGRESS broadcast in arrival order. received returns the first match, so
	 * tests clear the list before any step whose broadcast they check.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Stays -1 until a PROGRESS broadcast arrives, then holds the notification's EXTRA_PROGRESS at
	 * the latest one; the first test expects it to end equal to the file length.
	 */
	private int progressShown = -1;

	@Before
	public void startService() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Storage must read as mounted, because the first test expects the downloaded file under
		// getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new TestServer();
		// A new Host clears the static LocalBroadcastManager instance and the static cache maps,
		// so the service bound next carries nothing over from an earlier test.
		host = new Host();
		service = host.bindCacheService();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		}
		// Only PROGRESS is diverted to progressShown; the downloader's CANCELLED and ERROR land in
		// broadcasts, which the direct FileDownloader test counts.
		for (String action : new String[] {"PROGRESS", "CANCELLED", "ERROR"}) {
			filter.addAction(PREFIX + "FileDownloader.broadcast." + action);
		}
		// An IntentFilter rejects an intent carrying a category the filter lacks, so this lets
		// broadcasts tagged DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// PROGRESS is not stored; the notification posted under
				// R.id.audio_download_notification is read at that moment instead.
				if (intent.getAction().endsWith("PROGRESS")) {
					Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
							.getNotification(R.id.audio_download_notification);
					progressShown = notification.extras.getInt(Notification.EXTRA_PROGRESS);
				} else {
					broadcasts.add(intent);
				}
			}
		}, filter);
		// Setup waits for the AudioCache ERROR broadcast that follows selecting test.cache, then
		// clears the list, so that broadcast cannot satisfy a test's own wait for ERROR.
		service.setCacheFile("test.cache");
		host.waitFor(() -> received("ERROR") != null);
		broadcasts.clear();
	}

	@After
	public void stopServer() {
		server.close();
	}

	/**
	 * Matches only AudioCache.broadcast actions, not FileDownloader ones, and returns the earliest
	 * match or null.
	 */
	private Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * downloadDefault must accept the URL; the method then waits until the service reports it
	 * downloaded and returns the URL that keys the cache.
	 */
	private String download(String path) throws Exception {
		String url = server.url(path);
		assertTrue(service.downloadDefault(url));
		host.waitFor(() -> service.isDownloaded(url));
		return url;
	}

	@Test
	public void downloadWritesTheFileAndShowsItsProgress() throws Exception {
		String url = download("/tagged.mp3");
		File file = new File(service.getFilePath(url));
		assertTrue(file.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
		// The saved file must be exactly as long as the tagged body the server sends.
		assertEquals(TestServer.id3(3, "TPE1", "The Artist", "TALB", "The Album", "TYER", "1999").length, file.length());
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).status);
		host.waitFor(() -> received("DOWNLOADED") != null);
		assertEquals(file.getPath(), received("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
		// The last progress shown equals the byte count, so the notification reached the full
		// length.
		assertEquals(file.length(), progressShown);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aSecondDownloadIsAlreadyInCache() throws Exception {
		String url = download("/plain.mp3");
		// Clearing here makes the next wait see only broadcasts from the repeated request.
		broadcasts.clear();
		assertTrue(service.downloadDefault(url));
		host.waitFor(() -> received("ALREADY_IN_CACHE") != null);
		// A repeated request for a downloaded URL is expected to leave its item READY instead of
		// DOWNLOADED.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void anHtmlAnswerEndsInErrorWithItsMessage() throws Exception {
		// /page answers 200 with text/html, so the expected error message names that content type,
		// the item ends in ERROR and no file remains.
		String url = server.url("/page");
		service.downloadDefault(url);
		host.waitFor(() -> received("ERROR") != null);
		assertTrue(received("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).status);
		assertFalse(new File(service.getFilePath(url)).exists());
	}

	@Test
	public void aCancelWhileDownloadingEndsInCancelled() throws Exception {
		// /slow sends its first part, then blocks until server.release counts down, which keeps
		// the item in DOWNLOADING long enough to cancel.
		String url = server.url("/slow");
		service.downloadDefault(url);
		host.waitFor(() -> service.getCacheItem(url).status == CacheItem.CacheState.DOWNLOADING);
		service.cancelDownload(url);
		host.waitFor(() -> service.getCacheItem(url).status == CacheItem.CacheState.CANCELLED);
		// Releasing the held response lets the transfer end; only after that is the partial file
		// expected to be gone.
		server.release.countDown();
		host.waitFor(() -> !new File(service.getFilePath(url)).exists());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void aCancelThatMatchesNoDownloadIsIgnoredAndOneWithoutExtrasCancels() {
		// Builds FileDownloader directly, outside Host, so its two start commands are run by hand
		// on the looper held in its mServiceLooper field.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
		String cancel = PREFIX + "FileDownloader.action.CANCEL";
		downloader.withIntent(new Intent(cancel).putExtra(PREFIX + "extra.FROM_URI", "other")).startCommand(0, 1);
		downloader.withIntent(new Intent(cancel)).startCommand(0, 2);
		shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Only one CANCELLED broadcast arrives: the CANCEL for "other" matches no download and is
		// ignored, while the one without FROM_URI cancels.
		assertEquals(1, broadcasts.size());
		assertEquals(PREFIX + "FileDownloader.broadcast.CANCELLED", broadcasts.get(0).getAction());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = download("/plain.mp3");
		File file = new File(service.getFilePath(url));
		// deleteCachedFile returns true when it accepts the request; the file is checked only
		// after the DELETED broadcast.
		assertTrue(service.deleteCachedFile(url));
		host.waitFor(() -> received("DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isDownloaded(url));
	}

	@Test
	public void setCacheFileSavesTheOldMapAndLoadsTheNewOne() throws Exception {
		String url = download("/plain.mp3");
		// Switching files saves the current map under its old name (the SAVED extra is
		// test.cache), and the newly selected map does not list the URL.
		service.setCacheFile("other.cache");
		host.waitFor(() -> received("SAVED") != null);
		assertEquals("test.cache", received("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertFalse(service.isDownloaded(url));

		// A second Host stands for a restarted process: with the static maps dropped, the new
		// service can know the URL only by loading test.cache from storage.
		Host restartedHost = new Host();
		AudioCacheService restarted = restartedHost.bindCacheService();
		restarted.setCacheFile("test.cache");
		restartedHost.waitFor(() -> restarted.isDownloaded(url));
	}

	@Test
	public void mergeCacheFoldsAnOldFileIntoTheCurrentMapAndDeletesIt() throws Exception {
		// Writes old.cache directly with one downloaded entry, so the merge has a file to fold in.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFilename("old-key", "old.mp3");
		old.setDownloaded("old-key", true);
		old.save(app, "old.cache");
		service.setDownloaded("current-key", true);
		// The merge is expected to add old-key while keeping current-key, delete old.cache and
		// broadcast LOADED with its name; the wait is on the file's deletion.
		service.mergeCache("old.cache");
		host.waitFor(() -> !app.getFileStreamPath("old.cache").exists());
		assertTrue(service.isDownloaded("old-key"));
		assertTrue(service.isDownloaded("current-key"));
		assertEquals("old.cache", received("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
	}

	@Test
	public void aDownloadThatEndsAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
		String url = server.url("/slow");
		service.downloadDefault(url);
		host.waitFor(() -> service.getCacheItem(url).status == CacheItem.CacheState.DOWNLOADING);
		// The file is switched while /slow is held. The finished download is expected in
		// test.cache, where it began, and not in the now-current other.cache.
		service.setCacheFile("other.cache");
		server.release.countDown();
		host.waitFor(() -> received("DOWNLOADED") != null);
		assertFalse(service.isDownloaded(url));
		assertTrue(AudioCacheMap.load(app, "test.cache").isDownloaded(url));
		// AudioCacheUpdater's foreground notification is expected on the audio_cache channel.
		AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().get();
		assertEquals("audio_cache", shadowOf(updater).getLastForegroundNotification().getChannelId());
		// activeDownloads, read by reflection, is back to zero once the single download has ended.
		assertEquals(0, (int) ReflectionHelpers.getField(service, "activeDownloads"));
	}

	/**
	 * Fakes a FileDownloader result for url with TO_PATH "/x/" + url and the cache file it was
	 * started under; idling the main looper delivers it before the caller checks state.
	 */
	private void sendDownloader(String action, String url, String cacheFile) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast." + action)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FROM_URI", url)
				.putExtra(PREFIX + "extra.TO_PATH", "/x/" + url).putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", cacheFile));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlyResultsOfTheCurrentFileOrPendingDownloadsAreCounted() {
		// Keys "a" and "b" stay QUEUED, so the count is 2. Results for "c" change nothing, and a
		// CANCELLED for "a" under gone.cache changes nothing. "a" under test.cache takes the count
		// to 1, and the first "b" error takes it to 0.
		service.downloadDefault("a");
		service.downloadDefault("b");
		assertEquals(2, (int) ReflectionHelpers.getField(service, "activeDownloads"));
		// Another file's download that this map does not list changes nothing here.
		sendDownloader("ERROR", "c", "gone.cache");
		sendDownloader("DOWNLOADED", "c", "gone.cache");
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem("c").status);
		assertEquals(2, (int) ReflectionHelpers.getField(service, "activeDownloads"));
		// A result for a pending download of another file is not applied to this map.
		sendDownloader("CANCELLED", "a", "gone.cache");
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("a").status);

		// With the current file the result applies: "a" becomes CANCELLED, and since "b" is still
		// counted the foreground stays on.
		sendDownloader("CANCELLED", "a", "test.cache");
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem("a").status);
		assertFalse(shadowOf(service).isForegroundStopped());
		// The last one ends the foreground; a repeated result leaves the count at zero.
		sendDownloader("ERROR", "b", "test.cache");
		sendDownloader("ERROR", "b", "test.cache");
		assertEquals(0, (int) ReflectionHelpers.getField(service, "activeDownloads"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void loaderResultsForAnotherFileOrAMergeOfTheCurrentOneAreIgnored() {
		// Sends one LOADED for other.cache without merge and one merge of test.cache itself;
		// neither may produce any AudioCache broadcast.
		for (boolean merge : new boolean[] {false, true}) {
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast.LOADED")
					.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.MERGE_AND_DELETE", merge)
					.putExtra(PREFIX + "extra.FILENAME", merge ? "test.cache" : "other.cache"));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(broadcasts.isEmpty());
	}

	/**
	 * Polls until the list shows exactly one row whose track_state text equals state; that text
	 * changes only as waitFor runs services and delivers broadcasts.
	 */
	private void waitForState(Audio548651 screen, String state) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
		host.waitFor(() -> list.getChildCount() == 1
				&& state.equals(((TextView) list.getChildAt(0).findViewById(R.id.track_state)).getText().toString()));
	}

	/** One AudioCacheService serves the screens; each keeps its downloads in its own cache file. */
	@Test
	public void aLongPressDownloadsIntoTheScreensOwnCacheFile() throws Exception {
		Playlist playlist = new Playlist("long", "Long press");
		String url = server.url("/plain.mp3");
		playlist.tracks.add(new AudioItem(url, "Plain", "", "mp3"));
		// The same one-track playlist is saved under both screens' playlist names, so each screen
		// lists a single row for url.
		new Playlist.PlaylistLoader(playlist).save(app, "Audio548642.playlist");
		new Playlist.PlaylistLoader(playlist).save(app, "Audio548426.playlist");
		ActivityController<Audio548642> first = Robolectric.buildActivity(Audio548642.class).setup();
		// Starting the screen starts AudioCacheService with the START action, which Host hands to
		// the service it bound.
		assertEquals(PREFIX + "AudioCache.action.START", shadowOf(app).peekNextStartedService().getAction());
		// The screen's own file replaces test.cache, which is saved.
		host.waitFor(() -> received("SAVED") != null);
		broadcasts.clear();
		waitForState(first.get(), "Not downloaded");
		((RecyclerView) first.get().findViewById(R.id.track_list)).getChildAt(0).performLongClick();
		waitForState(first.get(), "Downloaded");
		assertTrue(new File(service.getFilePath(url)).exists());

		first.pause().stop();
		// Opening the second screen saves Audio548642.cache and makes the shared service's
		// cacheMap the same object that getCache returns for Audio548426.cache.
		ActivityController<Audio548426> second = Robolectric.buildActivity(Audio548426.class).setup();
		host.waitFor(() -> received("SAVED") != null);
		assertEquals("Audio548642.cache", received("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
		assertSame(AudioCacheService.getCache("Audio548426.cache"), service.cacheMap);
		waitForState(second.get(), "Not downloaded");

		second.pause().stop().destroy();
		// When the first screen comes back, its own map is current again and still lists url as
		// downloaded.
		first.restart().resume();
		assertTrue(service.isDownloaded(url));
		waitForState(first.get(), "Downloaded");
	}
}
