package com.miritix.shaniatwain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import mediaserver.MediaServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the device's part for a test or a start: the player and cache services run and can be
 * bound, every service the app starts gets its intents, background work is waited for, and the
 * media decoder reports each track one second long (a live stream has no end).
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioCacheService cache;
	final AudioService audio;
	/**
	 * One service instance per class, keyed by class name. Insertion order is the order settle
	 * idles the IntentService worker loopers in.
	 */
	private final Map<String, Service> started = new LinkedHashMap<String, Service>();

	Host() {
		// Both outlive a test: a fresh broadcast manager and cache registry for each.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// A live stream reports no duration, and no event but a far-off one follows its start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The source is chosen by its URL: only one ending in /stream is treated as live;
			// every other source is one second long.
			if (!ReflectionHelpers.<String>getField(source, "dataSource").endsWith("/stream")) {
				// 1000 ms long, no preparation delay.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
			ShadowMediaPlayer.MediaInfo stream = new ShadowMediaPlayer.MediaInfo(-1, 0);
			stream.scheduleInfoAtOffset(Integer.MAX_VALUE, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
			return stream;
		});
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bindable(cache, "com.miritix.shaniatwain.AudioCache.action.START");
		audio = Robolectric.buildService(AudioService.class).create().get();
		bindable(audio, "com.miritix.shaniatwain.audio.action.START");
		// Registered before settle, so their own start intents go to these bound instances and no
		// second instance is built.
		started.put(AudioCacheService.class.getName(), cache);
		started.put(AudioService.class.getName(), audio);
		// Runs whatever the two onCreate calls set going.
		settle();
	}

	/** Binds the service for its START intent; other binds get the service made bindable last. */
	/** The media server stand-in on port 8000 for a test class: a @ClassRule. */
	static ExternalResource mediaServer() {
		return new ExternalResource() {
			private MediaServer server;

			@Override
			protected void before() throws Exception {
				server = MediaServer.start(8000);
			}

			@Override
			protected void after() {
				server.stop();
			}
		};
	}

	/**
	 * Registers the binder both for a bind by component and for a bind with the START intent, so
	 * both kinds of bind reach this one instance.
	 */
	private void bindable(Service service, String startAction) {
		ComponentName name = new ComponentName(app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(startAction, null, app, service.getClass()), name, service.onBind(null));
	}

	/**
	 * Runs what the app set going until it is done: each started service's intents through
	 * onStartCommand of one instance per class, the work IntentServices queued, the AsyncTasks,
	 * and the main looper; again while that starts more.
	 */
	void settle() {
		Intent intent;
		do {
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				if (!started.containsKey(name)) {
					try {
						IntentService service = Robolectric.buildIntentService(
								Class.forName(name).asSubclass(IntentService.class)).create().get();
						// Paused so each queued intent waits until the idle below, after every
						// start intent of this round is delivered.
						workLooper(service).pause();
						started.put(name, service);
					} catch (ClassNotFoundException e) {
						throw new AssertionError(e);
					}
				}
				started.get(name).onStartCommand(intent, 0, 1);
			}
			for (Service service : started.values()) {
				if (service instanceof IntentService) {
					workLooper(service).idle();
				}
			}
			// A task queued on the serial executor runs only after every AsyncTask queued before
			// it, so this wait ends once those are done.
			CountDownLatch tasksDone = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
			try {
				tasksDone.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Last, so messages the work posted to the main thread run too. The loop repeats while
			// these have started more services.
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	private static org.robolectric.shadows.ShadowLooper workLooper(Service service) {
		// The IntentService's worker looper, reached through its private field by name.
		return shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
	}
}
