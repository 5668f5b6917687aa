package com.mivorio.dev638528.app990875;

import android.os.Environment;

final class CacheSettings {
	private CacheSettings() {
	}

	/**
	 * Downloads are kept on the external storage, which can be used only while it is mounted.
	 */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
