package com.miralio.ringtone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The phone as the tests run it: external storage mounted with room free. */
class Host {

	static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1000 blocks of 4096 bytes is 4,096,000 bytes, more than the 1 MiB that selects external
		// storage.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	/** Runs the main looper until done holds, as the UI thread would while the network works. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 250 rounds of 20 ms give up after about 5 seconds.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Idling the looper delivers callbacks posted from network threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}
}
