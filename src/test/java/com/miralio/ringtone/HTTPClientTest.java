/*
 * Tests HTTPClient against a local RingtoneSite that serves two small files from a temporary
 * folder on a free port. The tests cover the async get and getHttps callbacks, the static get and
 * download that return results directly, two downloads in flight with separate listeners, and
 * saving an entity with no length. Recorder keeps the last value each callback delivered, so tests
 * can wait on it with Host.waitFor, which runs the main looper.
 */
package com.miralio.ringtone;

import static com.miralio.ringtone.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.http.entity.BasicHttpEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.RingtoneSite;

@RunWith(RobolectricTestRunner.class)
public class HTTPClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	RingtoneSite site;
	String files;

	@Before
	public void setUp() throws Exception {
		// Storage is mounted before any local name is computed, so saved files go under the
		// external storage path.
		Host.mountStorage();
		File folder = tmp.newFolder();
		Files.write(new File(folder, "tone.mp3").toPath(), "ring ring".getBytes());
		Files.write(new File(folder, "beep.mp3").toPath(), "beep".getBytes());
		site = new RingtoneSite(folder, null);
		// Port 0 makes the site take a free port; the base URL points at its /files/ context.
		files = "http://127.0.0.1:" + site.start(0) + "/files/";
	}

	@After
	public void tearDown() {
		site.stop();
	}

	/**
	 * One object implements both listener interfaces; each field keeps the last value delivered,
	 * and the defaults, null or 0, mean the callback has not run.
	 */
	static class Recorder implements HTTPClient.GetProtocal, HTTPClient.DownloadProtocal {
		byte[] body;
		int reason;
		long received;
		String localPath;

		public void didFinishGet(String url, byte[] receivedData) {
			body = receivedData;
		}

		public void didFailedWithReason(String url, int reason) {
			this.reason = reason;
		}

		public void didReceiveData(String url, long totalSize, long receivedSize) {
			received = receivedSize;
		}

		public void didFinishDownload(String url, String localPath) {
			this.localPath = localPath;
		}
	}

	@Test
	public void asyncGetsHandOnTheBodyOrTheFailure() throws Exception {
		Recorder get = new Recorder();
		new HTTPClient().get(files + "tone.mp3", get);
		Recorder https = new Recorder();
		new HTTPClient().getHttps(files + "tone.mp3", https);
		Recorder missing = new Recorder();
		new HTTPClient().get(files + "none.mp3", missing);
		// All three requests run at once, and the wait ends only when every listener has been
		// called. The site answers 404 for the missing file, and the listener gets reason -5, so a
		// nonzero reason means it was called.
		waitFor(() -> get.body != null && https.body != null && missing.reason != 0);
		assertArrayEquals("ring ring".getBytes(), get.body);
		assertArrayEquals("ring ring".getBytes(), https.body);
		assertEquals(-5, missing.reason);
	}

	@Test
	public void staticGetReturnsTheBody() {
		assertEquals("ring ring", HTTPClient.get(files + "tone.mp3"));
	}

	@Test
	public void downloadsSaveUnderTheLocalName() throws Exception {
		assertEquals(0, HTTPClient.download(files + "tone.mp3"));
		String saved = HTTPLocalStorage.getNetFileLocalFullName(files + "tone.mp3");
		assertArrayEquals("ring ring".getBytes(), Files.readAllBytes(new File(saved).toPath()));
		// A string that is not a URL makes download return -1 rather than throw.
		assertEquals(-1, HTTPClient.download("no url"));

		// two downloads at once each report to their own listener
		Recorder download = new Recorder();
		new HTTPClient().download(files + "beep.mp3", download);
		Recorder second = new Recorder();
		new HTTPClient().download(files + "tone.mp3", second);
		waitFor(() -> download.localPath != null && second.localPath != null);
		// received holds the last receivedSize reported, which is 4, the length of "beep".
		assertEquals(4, download.received);
		assertEquals(HTTPLocalStorage.getNetFileLocalFullName(files + "beep.mp3"), download.localPath);
		assertArrayEquals("beep".getBytes(), Files.readAllBytes(new File(download.localPath).toPath()));
		// The second listener gets the same path as the earlier static download of tone.mp3.
		assertEquals(saved, second.localPath);
	}

	@Test
	public void bodyWithoutContentLengthIsSavedWhole() throws Exception {
		// A BasicHttpEntity given only content keeps its default length of -1, as a body with no
		// Content-Length would.
		BasicHttpEntity chunked = new BasicHttpEntity();
		chunked.setContent(new ByteArrayInputStream("ring ring".getBytes()));
		assertEquals(0, HTTPClient.saveContentToFile(chunked, files + "chunked.mp3"));
		String saved = HTTPLocalStorage.getNetFileLocalFullName(files + "chunked.mp3");
		assertArrayEquals("ring ring".getBytes(), Files.readAllBytes(new File(saved).toPath()));
	}
}
