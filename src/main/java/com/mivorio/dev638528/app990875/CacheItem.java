package com.mivorio.dev638528.app990875;

/**
 * One track's entry in an AudioCacheMap: the name of its file in the cache directory, its
 * download state, whether it is downloaded and its progress in percent.
 */
final class CacheItem {
	enum CacheState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String filename = "";
	CacheState status = CacheState.READY;
	boolean downloaded;
	int progress;

	static CacheItem createEmpty() {
		return new CacheItem();
	}
}
