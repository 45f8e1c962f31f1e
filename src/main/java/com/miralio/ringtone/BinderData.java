/*
 * Adapts a list of HtmlUtil.TVSeries to list rows, with one extra row after the last item. That
 * extra row shows an update indicator and asks the activity for new data each time it is drawn.
 * Item rows show the title and a status line. The action button on each row carries its position
 * as a tag, and one shared click listener uses that tag to offer setting a downloaded item as
 * ringtone, notification or alarm through the RingtonePro activity.
 */
package com.miralio.ringtone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lansalix.adstatistics.ImageDownloader;
import com.miralio.ringtonemsg.R;

import java.util.HashMap;
import java.util.List;

public class BinderData extends BaseAdapter
{
	static final String KEY_TAG = "channeldata";

	static final String KEY_NAME = "name";
	static final String KEY_ICON = "icon";
	static final String KEY_ID = "id";
	static final String KEY_LINK = "link";
	ViewHolder holder;
	ImageView thumb_image;

	List<HashMap<String, String>> weatherDataCollection;

	RingtonePro mAct;
	LayoutInflater inflater;

	List<HtmlUtil.TVSeries> mTvList;

	/**
	 * The activity must be a RingtonePro: the cast below fails otherwise, and the click handler
	 * calls that activity's player and setter methods.
	 */
	public BinderData(Activity act, List<HtmlUtil.TVSeries> tvList)
	{
		mAct = (RingtonePro) act;
		this.mTvList = tvList;
		inflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageDownloader = new ImageDownloader();

	}

	public BinderData()
	{
		imageDownloader = new ImageDownloader();
	}

	// One extra row at the end shows the update indicator
	@Override
	public int getCount()
	{

		return mTvList.size() + 1;
	}

	@Override
	public HtmlUtil.TVSeries getItem(int position)
	{
		return mTvList.get(position);
	}

	@Override
	public long getItemId(int position)
	{

		return 0;
	}

	View.OnClickListener mActionListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// The tag set in getView gives the row position. The trailing update row has no item,
			// so clicking it leaves tv null and the click is ignored.
			int pos = (Integer) v.getTag();
			HtmlUtil.TVSeries tv = null;
			if (pos < getCount() - 1)
			{
				tv = getItem(pos);
			}

			if (tv == null)
			{
				return;
			}

			// Status 2 marks a downloaded item; getView shows status 0 as "Tap to download" and
			// status 1 as "Downloading".
			if (tv.status != 2)
			{
				Toast.makeText(mAct, "You should first download ringtones.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				mAct.player.stop();

				final CharSequence[] items =
				{ mAct.getString(R.string.setRingtone), mAct.getString(R.string.setNotification), mAct.getString(R.string.setAlarm),
						mAct.getString(R.string.neverMind) };
				// The local file for the item's link, or null when that file is not on disk; the
				// chosen setter receives this value unchanged.
				String path = HTTPLocalStorage.getLocalPictureFullPathOfTheURLIfExist(tv.link);

				Dialog dialog = new AlertDialog.Builder(mAct).setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int item)
					{
						// The index follows the order of the items array above: 0 is ringtone, 1
						// is notification, 2 is alarm and 3 dismisses.
						switch (item)
						{
						case 0:
							mAct.setMyRingtone(path);
							break;
						case 1:
							mAct.setMyNotification(path);
							break;
						case 2:
							mAct.setMyAlarm(path);
							break;
						case 3:
							Toast.makeText(mAct, R.string.neverMind, Toast.LENGTH_SHORT).show();
							break;
						}
					}
				}).create();
				dialog.show();
			}
		}
	};

	private final ImageDownloader imageDownloader;

	static class ViewHolder
	{
		View update;
		TextView tvName;
		TextView sub;
		ImageView tvChannelImage;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;

		HtmlUtil.TVSeries tv = null;

		if (position < getCount() - 1)
		{
			tv = getItem(position);
		}

		if (convertView == null)
		{
			v = inflater.inflate(R.layout.listviewitem, null);
			holder = new ViewHolder();
			holder.update = v.findViewById(R.id.update);

			holder.tvName = (TextView) v.findViewById(R.id.lv_item_appname);
			holder.tvChannelImage = (ImageView) v.findViewById(R.id.lv_icon);
			holder.tvChannelImage.setImageResource(R.drawable.file_icon_wav);

			holder.sub = (TextView) v.findViewById(R.id.lv_item_packagename);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}

		// The button is retagged on every bind because a recycled view may still hold another
		// position's tag.
		ImageView action = (ImageView) v.findViewById(R.id.filelist_quickaction_button);
		action.setTag(Integer.valueOf(position));
		action.setOnClickListener(mActionListener);

		if (position < getCount() - 1)
		{
			holder.update.setVisibility(View.GONE);
			if (tv.status == 0)
			{
				holder.sub.setText("Tap to download");
			}
			else if (tv.status == 1)
			{
				holder.sub.setText("Downloading");
			}
			else if (tv.status == 2)
			{
				holder.sub.setText("Tap to play or to pause");
			}

			holder.tvName.setText(tv.title);

		}
		else
		{
			// Drawing the last row both reveals the update view and calls checkNewData, so
			// scrolling to the end of the list triggers a data check.
			holder.update.setVisibility(View.VISIBLE);
			holder.update.bringToFront();
			mAct.checkNewData();
		}
		return v;
	}

}
