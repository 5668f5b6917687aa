/*
 * Receives a cache entry's key together with its new CacheItem.CacheState.
 */
package com.mivorio.dev638528.app990875;

interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState state);
}
