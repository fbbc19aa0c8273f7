package com.norritia.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, which does not run services by itself: every intent that the app starts
 * for MainService is handed to one real MainService, and the main looper and the clock are run along with real
 * time while the service's worker threads do their work.
 */
final class ServiceHost {
	private ServiceController<MainService> controller;
	private int startId;

	MainService service() {
		deliver();
		return controller == null ? null : controller.get();
	}

	/** Hands the started intents to the service and runs the main looper, until the condition holds. */
	boolean runUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			deliver();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	void run(long ms) {
		runUntil(() -> false, ms);
	}

	private void deliver() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (!MainService.class.getName().equals(intent.getComponent().getClassName()))
				continue;
			if (controller == null)
				controller = Robolectric.buildService(MainService.class, intent).create();
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** Ends the service and closes the database, whose single instance would outlive this test's application. */
	void destroy() throws Exception {
		if (controller != null)
			controller.destroy();
		Field instance = MusicInfoDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		MusicInfoDatabase database = (MusicInfoDatabase) instance.get(null);
		if (database != null)
			database.close();
		instance.set(null, null);
	}
}
