package com.mivorio.dev638528.app990875;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionUtils {
	private VersionUtils() {
	}

	/**
	 * The manifest's versionName, or "" when the package cannot be read.
	 */
	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
