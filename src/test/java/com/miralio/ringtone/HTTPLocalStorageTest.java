/*
 * Checks how both HTTPLocalStorage classes turn a URL into local file names. The folder depends on
 * whether external storage is mounted and has room, and the file name is the hash constant plus an
 * extension chosen from the URL. Each test starts unmounted, then mounts with Host.mountStorage,
 * then shrinks the free space with ShadowStatFs.
 */
package com.miralio.ringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The local names of both packages' HTTPLocalStorage: the MD5 of the URL and its extension. */
@RunWith(RobolectricTestRunner.class)
public class HTTPLocalStorageTest {

	static final String URL = "http://h.example/a.mp3";
	/**
	 * Paired with URL; changing either one means recomputing the other.
	 */
	static final String MD5 = "7d2771e3225ea2ebe2092d7e543b5b3c";

	@Test
	public void ringtoneNames() {
		// Before storage is mounted, the ringtone name falls back to the app's internal data
		// folder.
		assertEquals("/data/data/com.miralio.ringtonefunny/tmp/" + MD5 + ".mp3", HTTPLocalStorage.getNetFileLocalFullName(URL));
		Host.mountStorage();
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(sdCard + "/ringtones/tmp/" + MD5 + ".mp3", HTTPLocalStorage.getNetFileLocalFullName(URL));
		// The temp name is the full name with "tmp" appended after the extension.
		assertEquals(sdCard + "/ringtones/tmp/" + MD5 + ".mp3tmp", HTTPLocalStorage.getNetFileLocalTempName(URL));
		// An unrecognised extension such as ".flac1", or no extension at all, gives ".unknow";
		// ".flac" is kept.
		assertEquals(".unknow", ext(HTTPLocalStorage.getNetFileLocalFullName("http://h.example/a.flac1")));
		assertEquals(".flac", ext(HTTPLocalStorage.getNetFileLocalFullName("http://h.example/a.flac")));
		assertEquals(".unknow", ext(HTTPLocalStorage.getNetFileLocalFullName("http://h.example/a")));
		// A string without an http scheme gives null rather than a name.
		assertNull(HTTPLocalStorage.getNetFileLocalFullName("h.e/a.b"));
		// 256 blocks of 4096 bytes are exactly 1 MiB: not more, so internal storage
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256, 256, 256);
		assertEquals("/data/data/com.miralio.ringtonefunny/tmp/" + MD5 + ".mp3", HTTPLocalStorage.getNetFileLocalFullName(URL));
	}

	@Test
	public void moreAppsNames() {
		// Unmounted, the more-apps full name is a bare "/ringtones/" path with no storage root.
		assertEquals("/ringtones/" + MD5 + ".mp3", com.lansalix.adstatistics.HTTPLocalStorage.getNetFileLocalFullName(URL));
		Host.mountStorage();
		String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertEquals(sdCard + "/ringtones/tmp/" + MD5 + ".mp3tmp", com.lansalix.adstatistics.HTTPLocalStorage.getNetFileLocalTempName(URL));
		// Image extensions in upper or lower case both map to ".til".
		assertEquals(".til", ext(com.lansalix.adstatistics.HTTPLocalStorage.getNetFileLocalFullName("http://h.example/i.PNG")));
		assertEquals(".til", ext(com.lansalix.adstatistics.HTTPLocalStorage.getNetFileLocalFullName("http://h.example/i.jpeg")));
		assertEquals(".unknow", ext(com.lansalix.adstatistics.HTTPLocalStorage.getNetFileLocalFullName("http://h.example/i.webp2")));
		assertNull(com.lansalix.adstatistics.HTTPLocalStorage.getNetFileLocalFullName("h.e/a.b"));
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 256, 256, 256);
		// With too little room, the more-apps name is the same bare path as when unmounted.
		assertEquals("/ringtones/" + MD5 + ".mp3", com.lansalix.adstatistics.HTTPLocalStorage.getNetFileLocalFullName(URL));
	}

	/**
	 * Takes everything from the last dot, so a name ending ".mp3tmp" gives ".mp3tmp"; a name with
	 * no dot makes substring throw.
	 */
	static String ext(String name) {
		return name.substring(name.lastIndexOf('.'));
	}
}
