package com.mivorio.dev638528.app990875;

import android.content.Context;

/**
 * Whether analytics is on. It is on unless it was turned off; the choice is kept in
 * SharedPreferences so it lasts across starts. No analytics service is contacted.
 */
final class AnalyticsUtils {
	private static final String PREFS_NAME = "AnalyticsUtils";
	private static final String KEY_DISABLED = "disabled";

	private static volatile boolean enabled = true;

	private AnalyticsUtils() {
	}

	static boolean isEnabled() {
		return enabled;
	}

	static void enable() {
		enabled = true;
		store(MivorioApplication.getAppContext(), false);
	}

	static void disable(Context context) {
		enabled = false;
		store(context, true);
	}

	/**
	 * Reads the stored choice; called once at start by AppInitializer.
	 */
	static void load(Context context) {
		enabled = !context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DISABLED, false);
	}

	private static void store(Context context, boolean disabled) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DISABLED, disabled).apply();
	}
}
