package com.igaworks.liveops;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits for work the app does on its own threads, running what they post to the main thread. */
public class LiveOpsTestSupport {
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
