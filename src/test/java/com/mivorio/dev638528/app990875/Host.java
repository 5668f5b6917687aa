package com.mivorio.dev638528.app990875;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does for tests and the start what Android does for the app: keeps one instance of each service,
 * hands each intent that the app starts to it, binds AudioCacheService, and runs the main thread.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	private int startId;

	/**
	 * A new process: the static state that a test's earlier process left, local broadcast
	 * receivers and the cache maps, is gone.
	 */
	Host() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "sCaches", null);
	}

	/** Creates the AudioCacheService that bindService hands to the screens. */
	AudioCacheService bindCacheService() {
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		running.put(AudioCacheService.class.getName(), controller);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				controller.get().onBind(null));
		return controller.get();
	}

	/**
	 * Hands each started intent to its service; a service that stopped itself is destroyed. Robolectric
	 * lists the screens' bindService intent among them: a bind is no start, so it is skipped.
	 */
	@SuppressWarnings("unchecked")
	void runStartedServices() throws ClassNotFoundException {
		Intent intent;
		Intent bind = new Intent(app, AudioCacheService.class);
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.filterEquals(bind)) {
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = running.get(name);
			if (controller == null) {
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
				running.put(name, controller);
			}
			// As Android does, stopSelf(id) ends the service only when id is the latest start.
			ShadowService shadow = shadowOf(controller.get());
			ReflectionHelpers.setField(shadow, "selfStopped", false);
			ReflectionHelpers.setField(shadow, "stopSelfId", -1);
			controller.withIntent(intent).startCommand(0, ++startId);
			if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == -1 || shadow.getStopSelfId() == startId)) {
				controller.destroy();
				running.remove(name);
			}
		}
	}

	/** Runs started services and the main looper until the condition holds. */
	void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < deadline) {
			runStartedServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(5);
		}
		fail("timed out waiting");
	}
}
