/*
 * Activity that lists ringtones page by page from a site, downloads one on tap, plays or pauses it
 * on later taps, and can make a file the default ringtone, notification or alarm sound. AD.tvList
 * is the one list shared by the BinderData adapter and the paging code. checkNewData asks
 * HTTPClient for the next page, and didFinishGet or didFailedWithReason settle it. mLoading keeps
 * one request in flight and mNoMoreData stops further ones. Each item's status goes 0, then 1
 * while downloading, then 2 once saved, or back to 0 on failure, and the adapter is notified after
 * each change.
 */
package com.miralio.ringtone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lansalix.adstatistics.MoreAppListAdapter;
import com.miralio.ringtonemsg.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RingtonePro extends Activity implements HTTPClient.GetProtocal, AdapterView.OnItemClickListener {
	
	/**
	 * List pages of the site, numbered from 1.
	 */
	static final String PAGE_URL = "http://www.zedge.net/ringtones/?page=";
	
	/**
	 * A single player serves every item, and playOrPause resets it whenever it loads a path.
	 */
	MediaPlayer player = new MediaPlayer();
	BinderData mAdapter;
	/**
	 * Counts the pages loaded so far; the next request asks for mPage + 1, so the first request is
	 * page 1.
	 */
	int mPage = 0;
	boolean mLoading = false;
	/**
	 * Set by an empty page or a failure; the update row is bound again and again, so it must stop
	 * asking.
	 */
	boolean mNoMoreData = false;
	/**
	 * The path last loaded into the player; playOrPause compares it to tell a pause from a switch
	 * to another ringtone.
	 */
	String mPlayingPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// A new list replaces whatever AD.tvList held, so the adapter and the paging code share
		// this one instance from the start.
		AD.tvList = new ArrayList<HtmlUtil.TVSeries>();
		mAdapter = new BinderData(this, AD.tvList);
		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
	}
	
	public void checkNewData() {
		// A request already in flight, or an end already reached, makes repeated calls do nothing.
		if (mLoading || mNoMoreData)
			return;
		mLoading = true;
		new HTTPClient().get(PAGE_URL + (mPage + 1), this);
	}
	
	public void didFinishGet(String url, byte[] receivedData) {
		mLoading = false;
		List<HtmlUtil.TVSeries> list = HtmlUtil.getInstance().getTVSeriesListFromContent(new String(receivedData));
		// An empty page ends the paging: mPage is not advanced and no later request is sent.
		if (list.isEmpty()) {
			mNoMoreData = true;
			return;
		}
		// Advanced only for a non-empty page: after page 1 returns four entries, mPage is 1 and
		// the next request asks for page 2.
		mPage++;
		AD.tvList.addAll(list);
		mAdapter.notifyDataSetChanged();
	}
	
	public void didFailedWithReason(String url, int reason) {
		mLoading = false;
		// A failure also ends the paging, so the update row does not retry a broken connection
		// each time it is bound.
		mNoMoreData = true;
		Toast.makeText(this, "Failed to load ringtones (" + reason + ")", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Status 0 downloads the ringtone, status 2 plays or pauses it.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The update row carries no item.
		if (position >= AD.tvList.size())
			return;
		final HtmlUtil.TVSeries tv = AD.tvList.get(position);
		// Setting status 1 before the download starts means a tap during the download matches
		// neither branch and is ignored.
		if (tv.status == 0) {
			tv.status = 1;
			mAdapter.notifyDataSetChanged();
			new HTTPClient().download(tv.link, new HTTPClient.DownloadProtocal() {
				public void didFinishDownload(String url, String localPath) {
					tv.status = 2;
					mAdapter.notifyDataSetChanged();
				}
				
				public void didReceiveData(String url, long totalSize, long receivedSize) {
				}
				
				public void didFailedWithReason(String url, int reason) {
					// Going back to 0 lets the user tap to try the download again.
					tv.status = 0;
					mAdapter.notifyDataSetChanged();
					Toast.makeText(RingtonePro.this, "Download failed (" + reason + ")", Toast.LENGTH_SHORT).show();
				}
			});
		} else if (tv.status == 2) {
			// Status 2 is set only after the download finished, so the cached file for the link
			// can be looked up here.
			playOrPause(HTTPLocalStorage.getLocalPictureFullPathOfTheURLIfExist(tv.link));
		}
	}
	
	void playOrPause(String path) {
		// Only a tap on the path now playing pauses it; a tap on a paused item or on another item
		// resets the player and starts from the beginning.
		if (player.isPlaying() && mPlayingPath.equals(path)) {
			player.pause();
			return;
		}
		try {
			// reset clears any earlier source, because setDataSource may only be called on a
			// player in its idle state.
			player.reset();
			player.setDataSource(path);
			player.prepare();
			player.start();
			mPlayingPath = path;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Can't play " + path, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void setMyRingtone(String path) {
		setDefaultSound(path, RingtoneManager.TYPE_RINGTONE, R.string.setRingtoneSucceed);
	}
	
	public void setMyNotification(String path) {
		setDefaultSound(path, RingtoneManager.TYPE_NOTIFICATION, R.string.setNotificationSucceed);
	}
	
	public void setMyAlarm(String path) {
		setDefaultSound(path, RingtoneManager.TYPE_ALARM, R.string.setAlarmSucceed);
	}
	
	/**
	 * Shared by the three setters, which differ only in the RingtoneManager type and the message
	 * shown.
	 */
	private void setDefaultSound(String path, int type, int succeedMessage) {
		RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(new File(path)));
		Toast.makeText(this, succeedMessage, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.more);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final MoreAppListAdapter moreAdapter = new MoreAppListAdapter(this);
		// The dialog shows the adapter's rows, and which is the index of the tapped row.
		new AlertDialog.Builder(this).setAdapter(moreAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Row 0 is the header.
				if (which > 0)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreAdapter.getItem(which).link)));
			}
		}).show();
		return true;
	}
}
