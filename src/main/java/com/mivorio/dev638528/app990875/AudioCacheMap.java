package com.mivorio.dev638528.app990875;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by key, the address of a track. A cache file keeps each entry's file name and
 * whether it is downloaded.
 */
final class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(String key, String path, boolean fileDeleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	DeleteListener deleteListener;
	StatusListener statusListener;

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a cache file from the app's private files; FileNotFoundException when there is none.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		try (InputStream in = context.openFileInput(filename)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
			AudioCacheMap map = new AudioCacheMap(null);
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = map.getOrCreate(key);
				item.filename = entry.getString("filename");
				item.downloaded = entry.getBoolean("downloaded");
				item.status = item.downloaded ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.READY;
			}
			return map;
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	void save(Context context, String filename) throws IOException {
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				json.put(entry.getKey(), new JSONObject().put("filename", entry.getValue().filename)
						.put("downloaded", entry.getValue().downloaded));
			}
			out.write(json.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Adds the other map's entries, which replace this map's entries under the same keys.
	 */
	void merge(AudioCacheMap other) {
		items.putAll(other.items);
	}

	private CacheItem getOrCreate(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.createEmpty();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Whether a file in the cache directory has been assigned to the key.
	 */
	boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.filename.length() > 0;
	}

	boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	CacheItem.CacheState getStatus(String key) {
		return getCacheItem(key).status;
	}

	/**
	 * Tells the status listener when the state changes.
	 */
	void setStatus(String key, CacheItem.CacheState status) {
		CacheItem item = getOrCreate(key);
		if (item.status != status) {
			item.status = status;
			StatusListener listener = statusListener;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	void setDownloaded(String key, boolean downloaded) {
		getOrCreate(key).downloaded = downloaded;
	}

	void setProgress(String key, int percent) {
		getOrCreate(key).progress = percent;
	}

	void setFilename(String key, String filename) {
		getOrCreate(key).filename = filename;
	}

	CacheItem getCacheItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.createEmpty();
	}

	/**
	 * The full path of the key's file, or "" for a key without one.
	 */
	String getFilePath(String key) {
		return isCached(key) ? new File(getCacheDirectory(), items.get(key).filename).getPath() : "";
	}

	String getCacheDirectory() {
		return new File(MivorioApplication.getAppContext().getExternalFilesDir(null), "audio").getPath();
	}

	/**
	 * A file name for the address, kept apart from other addresses' files of the same name.
	 */
	String getTargetFilename(String key) {
		return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
	}
}
