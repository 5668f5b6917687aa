/*
 * Handles load requests on the IntentService worker thread, one at a time. The FILENAME extra
 * names a file in the app's private files. On success the parsed map is registered with
 * AudioCacheService under that name before LOADED is broadcast, so a receiver can fetch it. A
 * missing file gives FILE_NOT_FOUND, and unreadable or malformed JSON, which AudioCacheMap.load
 * turns into IOException, gives ERROR, with nothing registered.
 */
package com.mivorio.dev638528.app990875;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file and registers its map under the file's name with AudioCacheService, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the filename and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev638528.app990875.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev638528.app990875.extra.FILENAME", filename);
		// MERGE_AND_DELETE is not acted on here, only passed back to the receiver; it is false
		// when the request leaves it out.
		result.putExtra("com.mivorio.dev638528.app990875.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev638528.app990875.extra.MERGE_AND_DELETE", false));
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			result.setAction("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.LOADED");
		} catch (FileNotFoundException e) {
			result.setAction("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} catch (IOException e) {
			result.setAction("com.mivorio.dev638528.app990875.AudioCacheLoader.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
