package com.mivorio.dev638528.app990875;

/**
 * What a cache holder lets others change about one track's entry.
 */
interface AudioCacheController {
	void setProgress(String key, int percent);

	void setStatus(String key, CacheItem.CacheState status);

	void setDownloaded(String key, boolean downloaded);
}
