package com.mivorio.dev638528.app990875;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current: marks KEY
 * downloaded at PATH in that file and saves it, then broadcasts SAVED or ERROR with the request's
 * extras, the autoplay ones among them.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.KEY");
		String path = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.PATH");
		Intent result = new Intent("com.mivorio.dev638528.app990875.AudioCacheUpdater.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent.getExtras());
		try {
			// A map still registered under the filename is newer than its file.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFilename(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
			result.setAction("com.mivorio.dev638528.app990875.AudioCacheUpdater.broadcast.SAVED");
		} catch (IOException e) {
			// The result stays ERROR.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
