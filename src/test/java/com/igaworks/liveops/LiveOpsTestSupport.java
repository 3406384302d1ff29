package com.igaworks.liveops;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.igaworks.liveops.pushservice.GCMIntentService;

import java.util.Base64;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Waits for work the app does on its own threads, running what they post to the main thread. */
public class LiveOpsTestSupport {
	/** An 8x4 PNG for the image URLs a test serves. */
	public static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAgAAAAECAYAAACzzX7wAAAAEklEQVR42mP438HwHx9moL0CANuwUMEwytNbAAAAAElFTkSuQmCC");

	/**
	 * Delivers a GCM message as the device's push service does: broadcast to the app's receiver,
	 * which starts GCMIntentService; the host then runs the service on the intent.
	 */
	public static void deliverGcmMessage(Application app, String... keyValues) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		for (int i = 0; i < keyValues.length; i += 2)
			message.putExtra(keyValues[i], keyValues[i + 1]);
		app.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
	}

	public static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > deadline)
				fail("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}
}
