/*
 * Drives RingtonePro through Robolectric against a RingtoneSite on port 80. The site serves five
 * audio files at four to a page and one more-apps entry with a 6 by 5 PNG icon. Tests cover paging
 * until an empty page, downloading, play and pause, the row's action button, failure messages, and
 * the more-apps menu with its icon. Host.waitFor runs the main looper so the network callbacks
 * reach the activity.
 */
package com.miralio.ringtone;

import static com.miralio.ringtone.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lansalix.adstatistics.MoreAppListAdapter;
import com.miralio.ringtonemsg.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import site.RingtoneSite;

/** RingtonePro as the launcher starts it, against the stand-in site on port 80 (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneProTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File audio;
	RingtoneSite site;
	RingtonePro activity;
	ListView list;

	@Before
	public void setUp() throws Exception {
		Host.mountStorage();
		audio = tmp.newFolder("audio");
		// Five files at four a page give alpha to delta on page 1, echo on page 2, and an empty
		// page 3.
		for (String name : new String[] { "alpha", "bravo", "charlie", "delta", "echo" })
			Files.write(new File(audio, name + ".mp3").toPath(), ("sound of " + name).getBytes());
		File icon = tmp.newFile("tuner.png");
		// The 6 by 5 size lets the menu test check the width of the decoded bitmap.
		ImageIO.write(new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB), "png", icon);
		File apps = tmp.newFile("apps.txt");
		// One tab-separated line: the name, the icon file beside apps.txt, the link and the
		// description.
		Files.write(apps.toPath(), "Tuner\ttuner.png\thttp://apps.example/tuner\tTunes guitars\n".getBytes());
		site = new RingtoneSite(audio, apps);
		site.start(80);
	}

	@After
	public void tearDown() {
		site.stop();
	}

	void startAndLoad() throws Exception {
		activity = Robolectric.buildActivity(RingtonePro.class).setup().get();
		list = activity.findViewById(R.id.listview);
		// setup runs the activity to its resumed state; the wait ends once no page request is in
		// flight.
		waitFor(() -> !activity.mLoading);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	String downloadFirst() throws Exception {
		// The click sets status 1 at once, before the background download; the helper then waits
		// for 2 and returns the cached path.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(1, AD.tvList.get(0).status);
		waitFor(() -> AD.tvList.get(0).status == 2);
		return HTTPLocalStorage.getLocalPictureFullPathOfTheURLIfExist(AD.tvList.get(0).link);
	}

	@Test
	public void listShowsTheFirstPageAndTheUpdateRowLoadsTheNext() throws Exception {
		startAndLoad();
		assertEquals("alpha", text(list.getChildAt(0), R.id.lv_item_appname));
		assertEquals("Tap to download", text(list.getChildAt(0), R.id.lv_item_packagename));
		// scrolling down to the update row loads the next page, until an empty one ends the loading
		waitFor(() -> {
			// Each pass selects the last row, the update row, so the next page is requested; the
			// loop ends once a page comes back empty.
			list.setSelection(list.getCount() - 1);
			return activity.mNoMoreData;
		});
		// Four items from page 1 plus one from page 2.
		assertEquals(5, AD.tvList.size());
		assertEquals("echo", AD.tvList.get(4).title);
	}

	@Test
	public void tapDownloadsTheRingtone() throws Exception {
		startAndLoad();
		String path = downloadFirst();
		assertArrayEquals("sound of alpha".getBytes(), Files.readAllBytes(new File(path).toPath()));
		// The label changes only after the adapter rebinds the row following status 2.
		waitFor(() -> text(list.getChildAt(0), R.id.lv_item_packagename).equals("Tap to play or to pause"));
	}

	@Test
	public void tapsPlayAndPauseTheDownloadedRingtone() throws Exception {
		startAndLoad();
		String path = downloadFirst();
		// Registers a 3000 ms duration for the saved path so the shadow player can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = list.getChildAt(0);
		list.performItemClick(row, 0, 0);
		assertTrue(activity.player.isPlaying());
		list.performItemClick(row, 0, 0);
		assertFalse(activity.player.isPlaying());
		// The third tap starts playback again; the assertions show the action button stops it, and
		// a fourth tap plays again.
		list.performItemClick(row, 0, 0);
		row.findViewById(R.id.filelist_quickaction_button).performClick();
		assertFalse(activity.player.isPlaying());
		list.performItemClick(row, 0, 0);
		assertTrue(activity.player.isPlaying());
	}

	@Test
	public void actionButtonSetsADownloadedRingtoneOnly() throws Exception {
		startAndLoad();
		String path = downloadFirst();
		// Row 1 has not been downloaded, so its action button only shows a message.
		list.getChildAt(1).findViewById(R.id.filelist_quickaction_button).performClick();
		assertEquals("You should first download ringtones.", ShadowToast.getTextOfLatestToast());

		list.getChildAt(0).findViewById(R.id.filelist_quickaction_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Four choices are listed; choosing item 0 makes the downloaded file the default ringtone.
		assertEquals(4, dialog.getListView().getCount());
		assertEquals("Set as ringtone", dialog.getListView().getItemAtPosition(0).toString());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(Uri.fromFile(new File(path)),
				RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertEquals("Ringtone set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadAndFailedLoadAreToldToTheUser() throws Exception {
		startAndLoad();
		// With the file deleted, the site answers 404, the download reports -5, and status goes
		// back to 0.
		new File(audio, "alpha.mp3").delete();
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor(() -> "Download failed (-5)".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, AD.tvList.get(0).status);

		// With the site stopped, a new activity's first page request fails with -3, which sets
		// mNoMoreData and leaves the list empty.
		site.stop();
		startAndLoad();
		assertTrue(activity.mNoMoreData);
		assertEquals("Failed to load ringtones (-3)", ShadowToast.getTextOfLatestToast());
		assertEquals(0, AD.tvList.size());
	}

	@Test
	public void menuShowsTheMoreAppsWithTheirIcons() throws Exception {
		activity = Robolectric.buildActivity(RingtonePro.class).setup().get();
		// RoboMenu lets both menu callbacks be called directly on the activity.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("More apps", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		ListView apps = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Two children: the header row and the one app.
		waitFor(() -> apps.getChildCount() == 2);
		assertEquals("More apps", ((TextView) apps.getChildAt(0)).getText().toString());
		View row = apps.getChildAt(1);
		assertEquals("Tuner", text(row, R.id.lv_item_appname));
		assertEquals("Tunes guitars", text(row, R.id.lv_item_packagename));
		ImageView icon = row.findViewById(R.id.lv_icon);
		// The icon is fetched in the background, so the wait covers both the download and the
		// decoding.
		waitFor(() -> icon.getDrawable() != null);
		assertEquals(6, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		String iconUrl = MoreAppListAdapter.appList.get(0).icon;
		assertTrue(com.lansalix.adstatistics.HTTPLocalStorage.getLocalPictureFullPathOfTheURLIfExist(iconUrl).endsWith(".til"));

		// Clicking row 1 starts an ACTION_VIEW intent for that app's link, since row 0, the
		// header, opens nothing.
		apps.performItemClick(row, 1, 1);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://apps.example/tuner", view.getDataString());
	}
}
