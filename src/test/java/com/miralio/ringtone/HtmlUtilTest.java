/*
 * Tests HtmlUtil's parsing of a list page into entries and of a page into its download URL.
 */
package com.miralio.ringtone;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlUtilTest {

	@Test
	public void listEntriesNeedATitleAndAnAudioLink() throws Exception {
		Host.mountStorage();
		// The cached file for b.mp3's absolute URL is created first, so parsing marks that entry
		// as already downloaded, status 2.
		File cached = new File(HTTPLocalStorage.getNetFileLocalFullName("http://www.zedge.net/files/b.mp3"));
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		// Four blocks: an absolute audio link, a relative audio link, a link without the audio
		// class, and an audio link without a title; only the first two are kept.
		String page = "<div class=\"column grid_4\"><b>A</b><a class=\"audio\" href=\"http://other.example/a.mp3\">a</a></div>"
				+ "<div class=\"column grid_4\"><b>B</b><a class=\"audio\" href=\"files/b.mp3\">b</a></div>"
				+ "<div class=\"column grid_4\"><b>No link</b><a href=\"files/c.mp3\">c</a></div>"
				+ "<div class=\"column grid_4\"><a class=\"audio\" href=\"files/d.mp3\">no title</a></div>";
		List<HtmlUtil.TVSeries> list = HtmlUtil.getInstance().getTVSeriesListFromContent(page);
		assertEquals(2, list.size());
		assertEquals("A", list.get(0).title);
		assertEquals("http://other.example/a.mp3", list.get(0).link);
		assertEquals(0, list.get(0).status);
		// The relative href comes back resolved against the site's base URL.
		assertEquals("http://www.zedge.net/files/b.mp3", list.get(1).link);
		assertEquals(2, list.get(1).status);
	}

	@Test
	public void downloadUrlIsTheFirstPreviewButton() {
		String page = "<a href=\"/x\">x</a><a class=\"preview_button\" href=\"/dl/1.mp3\">1</a>"
				+ "<a class=\"preview_button\" href=\"/dl/2.mp3\">2</a>";
		// Only the first preview_button link counts; a plain link before it is skipped.
		assertEquals("/dl/1.mp3", HtmlUtil.getInstance().getDownloadUrl(page));
	}
}
