/*
 * Keeps the audio cache map for the selected cache file in memory and coordinates background
 * services that load, save, download, update and delete its entries. Public methods and
 * onStartCommand actions start those services with intents. Four local broadcast receivers,
 * registered in onCreate and removed in onDestroy, take their results, update the map, the
 * pending-download set and the active-download counter, and rebroadcast outcomes as
 * AudioCache.broadcast actions. Maps are shared through a static filename-to-map registry, which
 * the loader-result handlers read back by filename. Changes are tracked by comparing
 * lastChangeTime with lastSaveTime, and when the last counted download ends the cache is saved if
 * changed and the foreground notification is removed.
 */
package com.mivorio.dev638528.app990875;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind. Started clients
 * drive it through the actions handled in onStartCommand. Most public methods check cacheMap for
 * null, because onDestroy clears it.
 */
public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Handles results from AudioCacheLoader. The MERGE_AND_DELETE extra separates merge requests
	 * sent by mergeCache from ordinary loads started by loadFile, and each action takes a
	 * different path for the two kinds.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if ("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean updated = false;
					boolean mergeAndDelete = data.getBooleanExtra("com.mivorio.dev638528.app990875.extra.MERGE_AND_DELETE", false);
					// Merge path: the loaded map is looked up in the static registry by filename.
					// If no map is registered there, updated stays false and nothing is broadcast
					// or deleted.
					if (mergeAndDelete) {
						if (filename != null && filename.length() > 0) {
							// A merge of the current file into itself is skipped; mergeCache also
							// refuses to request one.
							if (!filename.equals(currentFile)) {
								AudioCacheMap otherCacheMap = getCache(filename);
								if (otherCacheMap != null) {
									if (otherCacheMap != null) {
										otherCacheMap.deleteListener = deleteListener;
										otherCacheMap.statusListener = mapStatusListener;
										// The current in-memory map is passed into the loaded
										// map's merge, and the loaded map becomes current. It is
										// registered under currentFile, not under the merged
										// file's name, so the registry's entry for the current
										// file points at the merged data.
										if (otherCacheMap != cacheMap && cacheMap != null) {
											otherCacheMap.merge(cacheMap);
										}
										// The listeners are rewired before the swap so status
										// changes and deletions from the adopted map reach this
										// service.
										cacheMap = otherCacheMap;
										registerCache(currentFile, cacheMap);
									}

									//At this point, the merge has been performed, and the cache map updated
									//Now the merged file is no longer needed and can be removed.
									File cacheFile = getFileStreamPath(filename);
									// The merged source lives in app-private storage
									// (getFileStreamPath), so it is removed with an asynchronous
									// delete task whose result is ignored.
									String filePath = cacheFile.getAbsolutePath();
									if (cacheFile.exists()) {
										FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
											@Override
											public final void onResult(boolean success) {
											}
										});
										deleteTask.execute(filePath);
									}
									// Flagging the file as not found makes later mergeCache calls
									// skip it. Removing its registry entry stops switchCache or a
									// later merge from adopting the stale map under that name.
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0) {
										if (sCaches != null) {
											sCaches.remove(filename);
										}
									}
									updated = true;
								}
							}
						}
						// Setting lastChangeTime makes isChangedSinceSave true, so the next
						// saveCurrent or ONLY_IF_CHANGED save writes the merged result.
						if (updated) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							return;
						}
					} else {
						// An ordinary load is applied only while its file is still current. A
						// result for a file the service has since switched away from is dropped.
						if (filename.equals(currentFile)) {
							// If this load was started by loadFile, loadingFile still equals
							// filename here. So if switchCache finds no registered map and calls
							// loadFile again, that call returns without starting a second loader.
							// loadingFile is cleared only after this, so the order matters.
							switchCache(filename, true);
							if (filename.equals(nextFile)) {
								nextFile = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Clearing loadingFile allows a later loadFile of the same name to
							// start a new loader.
							loadingFile = "";
						}
					}
				}
			} else if ("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// A cancelled load is reported only when it matches the load this service is
				// tracking.
				String filename = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// For a merge request, a missing file is only remembered in preferences so
				// mergeCache stops asking for it. For a tracked ordinary load, it is reported as a
				// generic error.
				String filename = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
				boolean mergeAndDelete = data.getBooleanExtra("com.mivorio.dev638528.app990875.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors from merge requests are dropped silently. Only a tracked ordinary load
				// produces an error broadcast and frees loadingFile.
				String filename = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
				boolean mergeAndDelete = data.getBooleanExtra("com.mivorio.dev638528.app990875.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}


	/**
	 * Handles FileDownloader events. download() tags every request with the cache file that was
	 * current at the time (AUDIO_CACHE_FILENAME), so isCurrent tells whether the event belongs to
	 * the file shown now.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent data) {
			String filename;
			boolean isCurrent;
			String action = data.getAction();
			filename = data.getStringExtra("com.mivorio.dev638528.app990875.extra.AUDIO_CACHE_FILENAME");
			isCurrent = (filename != null) && (filename.equals(currentFile));
			if ("com.mivorio.dev638528.app990875.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// An event tagged with another file is still applied to the current map when
					// that map already reports the URI as downloaded.
					if (isCurrent || cacheMap.isDownloaded(fromUri)) {
						String toPath = data.getStringExtra("com.mivorio.dev638528.app990875.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// The pending set ignores duplicates, so adding a URI that download()
						// already added is harmless.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if ("com.mivorio.dev638528.app990875.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isDownloaded(fromUri)) {
						String toPath = data.getStringExtra("com.mivorio.dev638528.app990875.extra.TO_PATH");
						boolean updateCount = true;
						// The downloaded flag and the DOWNLOADED status are both set before any
						// autoplay intent fires, so a player it starts sees the item as ready.
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoplay = data.getBooleanExtra("com.mivorio.dev638528.app990875.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = data.getParcelableExtra("com.mivorio.dev638528.app990875.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									//No handling... fail silently
								}
							}
						}
						// This check must run before the URI is removed from pendingDownloads
						// below. Otherwise a non-current download that was counted would look
						// uncounted, and the counter would never reach zero.
						if (!isCurrent && !isPending(fromUri)) {
							updateCount = false;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						// Example: with activeDownloads at 2, the first finished download leaves 1
						// and the service stays in the foreground. The second brings it to 0,
						// which saves the cache if it changed and removes the notification.
						if (updateCount) {
							activeDownloads--;
							// Clamping to zero keeps duplicate or uncounted end events from
							// driving the counter negative.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// This block runs whenever the event's tag is not the current file, even if
					// the block above already applied it. It hands the result to AudioCacheUpdater
					// so the cache file that started the download records it. The updater's
					// replies arrive at AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						// Download belongs to another cache file, so update that file instead
						String toPath = data.getStringExtra("com.mivorio.dev638528.app990875.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()) {
							if (fromUri != null && !fromUri.isEmpty()) {
								if (toPath != null && !toPath.isEmpty()) {
									// Every extra of the downloader's event, including AUTOPLAY
									// and AUTOPLAY_INTENT, is copied first. The filename, key and
									// path are then set under the updater's own extra names.
									final Intent intent = new Intent("com.mivorio.dev638528.app990875.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (data != null) {
										intent.putExtras(data.getExtras());
									}
									intent.putExtra("com.mivorio.dev638528.app990875.extra.AUDIO_CACHE_FILENAME", filename);
									intent.putExtra("com.mivorio.dev638528.app990875.extra.KEY", fromUri);
									intent.putExtra("com.mivorio.dev638528.app990875.extra.PATH", toPath);
									// ContextCompat uses startForegroundService on API 26 and
									// later and startService below that.
									ContextCompat.startForegroundService(AudioCacheService.this, intent);
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev638528.app990875.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress only updates the shared notification; the map and the counters are not
				// touched.
				String fromUri = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isDownloaded(fromUri)) {
						long progress = data.getLongExtra("com.mivorio.dev638528.app990875.extra.PROGRESS_BYTES", 0);
						long total = data.getLongExtra("com.mivorio.dev638528.app990875.extra.TOTAL_BYTES", 0);

						//Update status notification
						String toPath = data.getStringExtra("com.mivorio.dev638528.app990875.extra.TO_PATH");
						if (toPath == null) {
							toPath = "";
						} else {
							// Only the last path segment is shown. For example, "/a/b/song.mp3"
							// has its last '/' at index 4, so the text becomes "song.mp3". A
							// backslash is tried when there is no '/', and a path with neither
							// separator is shown whole.
							int nameStart = toPath.lastIndexOf('/');
							if (nameStart < 0) {
								nameStart = toPath.lastIndexOf('\\');
							}
							if (nameStart >= 0) {
								nameStart++;
								toPath = toPath.substring(nameStart);
							}
						}
						// The long byte counts are narrowed to int for the progress bar, and a
						// missing extra defaults to 0.
						Notification notification = getNotificationBuilder()
								.setContentText(toPath)
								.setProgress((int) total, (int) progress, false)
								.build();
						// Using the same id as startForeground updates the foreground notification
						// in place instead of posting a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.mivorio.dev638528.app990875.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancellation only sets the status and settles the pending set and counter. Only
				// counted downloads (tagged current or still pending) lower the counter.
				String fromUri = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isDownloaded(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						boolean updateCount = isCurrent || isPending(fromUri);
						if (updateCount) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.mivorio.dev638528.app990875.FileDownloader.broadcast.ERROR".equals(action)) {
				// Errors carrying a message are rebroadcast with the URI and that message.
				// Otherwise a generic error with an empty FILE extra is sent.
				String fromUri = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.isDownloaded(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);;
						String msg = data.getStringExtra("com.mivorio.dev638528.app990875.extra.ERROR_MESSAGE");
						if (msg != null && msg.length() > 0) {
							broadcastErrorMessage(fromUri, msg);
						} else {
							broadcastError();
						}

						// As with cancellation, only a download this service counted lowers
						// activeDownloads. The pending set is cleared before the decrement.
						boolean updateCount = isCurrent || isPending(fromUri);
						if (updateCount) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater for downloads that finished under another cache
	 * file's tag. Only URIs still in pendingDownloads settle the counter, which can end the
	 * foreground state.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			// A successful update fires any autoplay intent the updater passed back. It always
			// broadcasts DOWNLOADED, whether or not the URI was pending.
			if ("com.mivorio.dev638528.app990875.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = data.getStringExtra("com.mivorio.dev638528.app990875.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = data.getStringExtra("com.mivorio.dev638528.app990875.extra.PATH");
					boolean autoplay = data.getBooleanExtra("com.mivorio.dev638528.app990875.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = data.getParcelableExtra("com.mivorio.dev638528.app990875.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								//No handling... fail silently
							}
						}
					}
					// The URI is pending when its DOWNLOADED event arrived tagged with another
					// file and the downloader receiver did not count it. In that case the
					// decrement happens here instead.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.mivorio.dev638528.app990875.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled or failed updates broadcast nothing to clients. They only release a
				// pending URI and its count.
				String fromUri = data.getStringExtra("com.mivorio.dev638528.app990875.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mivorio.dev638528.app990875.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				// Same settling as the cancelled case: remove from pending, decrement, and on
				// reaching zero save and leave the foreground.
				String fromUri = data.getStringExtra("com.mivorio.dev638528.app990875.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results. Only the save named in savingFile is matched. On every
	 * outcome savingFile is cleared and any load queued in nextFile is started, so a queued load
	 * begins only after the save ends.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if ("com.mivorio.dev638528.app990875.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
				// startSaver overwrites savingFile when a different file is saved. After that,
				// only the most recent save's result reaches this branch.
				if (filename != null && filename.equals(savingFile)) {
					// Only a successful save moves lastSaveTime. After a cancelled or failed save,
					// isChangedSinceSave stays true, so the next saveCurrent tries again.
					lastSaveTime = System.currentTimeMillis();

					broadcastSaved(filename);
					savingFile = "";

					// loadFile clears nextFile itself when names match; the explicit reset also
					// covers the case where loadFile skipped because that file was already
					// loading.
					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.mivorio.dev638528.app990875.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			} else if ("com.mivorio.dev638528.app990875.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = data.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";

					if (nextFile != null && nextFile.length() > 0) {
						loadFile(nextFile);
						nextFile = "";
					}
				}
			}
		}
	}


	/**
	 * Process-wide registry of cache filename to map, shared by all service instances. It stays
	 * null until the first registerCache, which creates a ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> sCaches = null;

	/**
	 * An empty string means no cache file is selected yet. download() tags requests with this
	 * value, and setCacheFile treats empty specially.
	 */
	private String currentFile = "";
	/**
	 * Name of a load deferred until the running save finishes. The saver receiver starts it and
	 * then clears it.
	 */
	private String nextFile = "";

	/**
	 * Given to every map this service creates or adopts, so map deletions become DELETED
	 * broadcasts, or an error message carrying the path when the file could not be removed.
	 */
	private AudioCacheMap.DeleteListener deleteListener =
			new AudioCacheMap.DeleteListener() {
				@Override
				public void onDeleted(String key, String path, boolean fileDeleted) {
					if (fileDeleted) {
						broadcastDeleted(key, path);
					} else {
						broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
					}
				}
			};

	/**
	 * Replaced by switchCache and the loader-merge path, and set to null in onDestroy. After that,
	 * the public accessors fall back to defaults.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Optional outside listener; mapStatusListener forwards each map status change to it when it
	 * is non-null.
	 */
	private StatusListener statusListener;

	private NotificationManager notificationManager;
	/**
	 * Kept null whenever empty. Each removal site resets it, so isPending and the receivers must
	 * handle null.
	 */
	private Set<String> pendingDownloads;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * A null map removes the filename's entry, and an empty or null filename is ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (sCaches == null) {
				sCaches =
						new ConcurrentHashMap<>();
			}
			if (sCaches != null) {
				if (map != null) {
					sCaches.put(filename, map);
				} else {
					sCaches.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for an empty name, before any map has been registered, or when the name is
	 * unknown.
	 */
	public static AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (sCaches != null) {
				return sCaches.get(filename);
			}
		}
		return null;
	}

	/**
	 * Persists a "notfound_" + filename flag in the private "AudioCacheService" preferences.
	 * apply() writes asynchronously, but the in-memory value mergeCache reads is updated at once.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}
	/**
	 * The map is registered under the filename before the saver starts, so the saver can be given
	 * just the name. savingFile keeps a second save of the same file from starting while one is
	 * outstanding.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, map);
				intent.putExtra("com.mivorio.dev638528.app990875.extra.FILENAME", filename);
				savingFile = filename;
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}
	private void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}
	/**
	 * If the registry has no map for the file, the service starts an empty map, registers it and
	 * begins a load. Otherwise it adopts the registered map and reattaches its listeners. Only
	 * updateWithExisting merges the current entries into the adopted map. currentFile is set last
	 * in both cases.
	 */
	private void switchCache(String filename, boolean updateWithExisting) {
		AudioCacheMap otherCacheMap = getCache(filename);
		if (otherCacheMap == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerCache(filename, cacheMap);
			loadFile(filename);
		} else {
			otherCacheMap.deleteListener = deleteListener;
			otherCacheMap.statusListener = mapStatusListener;
			// Example: setCacheFile from "a" to "b" passes false, so entries of "a" are saved
			// under "a" and not copied into "b". The first file chosen when none was selected
			// passes true and keeps entries gathered so far.
			if (updateWithExisting && cacheMap != null && otherCacheMap != cacheMap) {
				otherCacheMap.merge(cacheMap);
			};
			cacheMap = otherCacheMap;
		}
		currentFile = filename;
	}
	/**
	 * Both times start at 0, so nothing counts as changed until a status change, merge or load
	 * sets lastChangeTime.
	 */
	private boolean isChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Every status change from the active map marks the cache dirty, broadcasts STATUS_CHANGE with
	 * the state's enum name, and forwards to statusListener.
	 */
	private StatusListener mapStatusListener =
			new StatusListener() {
				@Override
				public final void onStatusChanged(String key, CacheItem.CacheState status) {
					lastChangeTime = System.currentTimeMillis();

					broadcastStatusChange(key, status);
					if (statusListener != null) {
						statusListener.onStatusChanged(key, status);
					}
				}
			};

	/**
	 * Built once on the "audio_cache" channel created in onCreate and then reused. Values set by
	 * earlier calls stay on the builder: download() resets the text to "", but the progress from
	 * the last PROGRESS event remains until a new one arrives.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(
									getApplicationContext(),
									"audio_cache")
							.setContentTitle(
									getString(R.string.status_downloading))
							.setCategory(Notification.CATEGORY_SERVICE)
							.setSmallIcon(
									android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is created lazily because the rest of the class treats null as "nothing pending".
	 */
	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	/**
	 * False when the set is null or the URI is null.
	 */
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}

	/**
	 * Every AudioCache broadcast here goes through LocalBroadcastManager with CATEGORY_DEFAULT, so
	 * only receivers in this process whose filters include that category receive it.
	 */
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(
				Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(
				Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.DELETED");
		intent.addCategory(
				Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastStatusChange(String file, CacheItem.CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Unlike broadcastErrorMessage, this sends no ERROR_MESSAGE and an empty FILE, so receivers
	 * cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Shares the ERROR action with broadcastError; receivers tell the two apart by the presence of
	 * ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev638528.app990875.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	LocalBroadcastManager broadcastManager;

	private String savingFile;
	private String loadingFile;
	private int activeDownloads;

	public AudioCacheService() {
		super();
	}


	/**
	 * A new ServiceBinder wrapping this instance is returned on each bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent i) {
		return true; // ensures onRebind gets called
	}


	/**
	 * The broadcast manager is fetched first because the receiver registrations below use it. The
	 * notification manager is needed by the channel setup and later notifications.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. The "audio_cache" channel is low
		// importance, silent, hidden on the lock screen and shows no badge.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map is replaced when it is the shared EMPTY instance, so listeners are never
		// attached to that instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = mapStatusListener;
		// Each receiver is registered only if its field is null; onDestroy resets the fields to
		// null. The saver and loader trackers start as "" here, rather than null, once their
		// receivers are registered.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev638528.app990875.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638528.app990875.FileDownloader.broadcast.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev638528.app990875.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev638528.app990875.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638528.app990875.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev638528.app990875.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev638528.app990875.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev638528.app990875.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(
					Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}


	/**
	 * Receivers are unregistered first, so results arriving during teardown no longer change
	 * state.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// saveCurrent needs cacheMap and currentFile, so it must run before cacheMap is nulled. It
		// starts a saver only if the map changed since the last save.
		saveCurrent();
		// The map can stay in the static registry after the service is gone, so its listeners are
		// detached to stop it calling back into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Every recognised action is handled on the main thread. START_NOT_STICKY means the system
	 * does not restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev638528.app990875.AudioCache.action.START")) {
			//Not used... here just to get the Service started if needed
		} else if (action.equals("com.mivorio.dev638528.app990875.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current file. If there is no current
			// file, saveCache gets an empty name and startSaver does nothing.
			if ((filename == null || filename.length() == 0)
					&& (currentFile != null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			// With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is newer than
			// lastSaveTime; without it, the save is unconditional.
			boolean saveIfChanged = intent.getBooleanExtra("com.mivorio.dev638528.app990875.extra.ONLY_IF_CHANGED", false);
			if (!saveIfChanged || isChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.mivorio.dev638528.app990875.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
			if ((filename == null || filename.length() == 0)
					&& (currentFile != null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			loadFile(filename);
		} else if (action.equals("com.mivorio.dev638528.app990875.AudioCache.action.SET_ITEM")) {
			//Nothing to do
		} else if (action.equals("com.mivorio.dev638528.app990875.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev638528.app990875.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev638528.app990875.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev638528.app990875.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev638528.app990875.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		return START_NOT_STICKY;
	}

	/**
	 * loadingFile stops a duplicate load of the same file while one is in flight. The loader is
	 * started with plain startService, unlike the saver and updater.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			// A load of a different file replaces loadingFile, so the loader receiver then only
			// honours the newer request's cancel, not-found and error results.
			if (!filename.equals(loadingFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev638528.app990875.extra.FILENAME", filename);
				loadingFile = filename;
				startService(intent);
				if (filename.equals(nextFile)) {
					nextFile = "";
				}
			}
		}
	}

	/**
	 * Runs when the last download ends and in onDestroy, and saves the current file only if it
	 * changed.
	 */
	private void saveCurrent() {
		if (!isChangedSinceSave()) {
			return;	//No matter what, first bail if nothing to save
		}
		saveCache(currentFile);
	}

	// Loads the given cache file in the background and merges it into the current cache
	public final void mergeCache(String filename) {
		// Files flagged by markNotFound, and the current file, are never requested. The loader
		// gets MERGE_AND_DELETE, which routes its result to the merge path of the loader receiver.
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null) {
					notFound = prefs.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFile)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev638528.app990875.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev638528.app990875.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Choosing the current file again does nothing. The first file chosen adopts the current
	 * entries through a merge. Otherwise the old file is registered and saved before switching
	 * without a merge. If cacheMap is null after onDestroy, it switches directly.
	 */
	public final void setCacheFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile == null || currentFile.length() <= 0) {
					switchCache(filename, true);
					return;
				}
				// Registering first makes sure the saver is given the map that belongs to the old
				// name before switchCache replaces cacheMap.
				registerCache(currentFile, cacheMap);
				saveCache(currentFile);
			}
			switchCache(filename, false);
		}
	}

	/**
	 * These controller setters delegate to the current map. They are ignored once onDestroy has
	 * cleared it.
	 */
	@Override
	public final void setProgress(String key, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, percent);
		}
	}
	@Override
	public final void setStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}
	@Override
	public final void setDownloaded(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	/**
	 * Returns an empty item, never null, when no map is present.
	 */
	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getCacheItem(key);
		} else {
			return CacheItem.createEmpty();
		}
	}

	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		} else {
			return false;
		}
	}

	public final boolean isDownloaded(String key) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(key);
		} else {
			return false;
		}
	}

	public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		} else {
			return "";
		}
	}

	/**
	 * Plain download: no overwrite and no autoplay.
	 */
	public final boolean downloadDefault(String url) {
		boolean overwrite = false;
		boolean autoplay = false;
		PendingIntent autoplayIntent = null;
		return download(url, overwrite, autoplay, autoplayIntent);
	}

	/**
	 * Returns true when the URI is already pending, is already cached with its file present, or a
	 * download was started. Returns false when there is no map, the URI is empty, or storage is
	 * unavailable.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A repeated request for a download already in flight is absorbed here, so it is neither
		// counted nor queued twice.
		if (isPending(fromUri)) {
			return true;
		}

		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				// When overwrite is false and the cached file still exists on disk, the item is
				// marked READY and ALREADY_IN_CACHE is broadcast with its path instead of
				// downloading. A missing file falls through to a fresh download.
				if (!overwrite) {
					if (cacheMap.isCached(fromUri)) {
						String filePath = cacheMap.getFilePath(fromUri);
						File cacheFile = new File(filePath);
						if (cacheFile.exists()) {
							cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev638528.app990875.AudioCache.broadcast.ALREADY_IN_CACHE");
							intent.addCategory(
									Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
							intent.putExtra("com.mivorio.dev638528.app990875.extra.TO_PATH", filePath);
							broadcastManager.sendBroadcast(intent);
							return true;
						}
					}
				}

				// The item is marked QUEUED and the cache directory is created before the target
				// filename is assigned, so the TO_PATH read from the map below already includes
				// that filename.
				if (CacheSettings.isStorageAvailable()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					File cacheDirectory = new File(cacheMap.getCacheDirectory());
					cacheDirectory.mkdirs();

					String targetFilename = cacheMap.getTargetFilename(fromUri);
					cacheMap.setFilename(fromUri, targetFilename);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev638528.app990875.extra.TO_PATH", cacheMap.getFilePath(fromUri));
					intent.putExtra("com.mivorio.dev638528.app990875.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev638528.app990875.extra.AUTOPLAY", autoplay);
					intent.putExtra("com.mivorio.dev638528.app990875.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.mivorio.dev638528.app990875.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.mivorio.dev638528.app990875.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.mivorio.dev638528.app990875.extra.OVERWRITE", false);
					ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev638528.app990875.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					Notification notification =
							getNotificationBuilder()
									.setContentText("")
									.build();

					// Only a started download raises the counter and goes to the foreground; the
					// receivers lower it once that download has ended.
					activeDownloads++;

					// The service enters the foreground with the shared notification before the
					// downloader starts. PROGRESS events then update the same id.
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					addPending(fromUri);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The outcome returns as a FileDownloader
	 * CANCELLED event, which settles the pending set and counter.
	 */
	public final void cancelDownload(String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(fromUri);
			// Other states, including a null status from the map, send nothing.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev638528.app990875.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev638528.app990875.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev638528.app990875.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev638528.app990875.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the item is cached and storage is available, even if its path is empty
	 * or the file is already gone. Returns false otherwise.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CacheSettings.isStorageAvailable()
				&& cacheMap.isCached(fromUri)) {
			final String filePath = cacheMap.getFilePath(fromUri);
			if (filePath != null && filePath.length() > 0) {
				if (new File(filePath).exists()) {
					// The callback reads the cacheMap field when the task reports, not when it
					// started. On success it clears the downloaded flag, sets READY and broadcasts
					// DELETED; otherwise it broadcasts an error message with the path.
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						@Override
						public final void onResult(boolean success) {
							if (success) {
								cacheMap.setDownloaded(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, filePath);
								return;
							}
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
						}
					});
					deleteTask.execute(filePath);
					return true;
				}
				// When the file is already missing, the entry is reset at once, with no delete
				// task and no DELETED broadcast.
				cacheMap.setDownloaded(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
			}
			return true;
		}
		return false;
	}
}
