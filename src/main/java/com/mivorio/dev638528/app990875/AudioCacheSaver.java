package com.mivorio.dev638528.app990875;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under the filename to that cache file, then
 * broadcasts SAVED or ERROR. It runs in the foreground, as it is started with
 * startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a service started with startForegroundService in the foreground, with a notification on
	 * the "audio_cache" channel that AudioCacheService creates.
	 */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setContentTitle(service.getString(R.string.status_saving_downloads))
						.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
		Intent result = new Intent("com.mivorio.dev638528.app990875.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev638528.app990875.extra.FILENAME", filename);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		if (map != null) {
			try {
				map.save(this, filename);
				result.setAction("com.mivorio.dev638528.app990875.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				// The result stays ERROR.
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
