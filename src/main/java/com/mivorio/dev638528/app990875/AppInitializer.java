package com.mivorio.dev638528.app990875;

/**
 * Start-up work run by MivorioApplication.onCreate, once the application context is set.
 */
final class AppInitializer {
	private AppInitializer() {
	}

	static void init() {
		AnalyticsUtils.load(MivorioApplication.getAppContext());
	}
}
