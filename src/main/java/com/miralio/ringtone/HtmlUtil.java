/*
 * Uses jsoup to pull links out of zedge page HTML: the href of a page's preview button, and a list
 * of ringtone entries whose cache status comes from HTTPLocalStorage. One shared instance is
 * handed out by getInstance, which is synchronized so concurrent first calls create only one.
 */
package com.miralio.ringtone;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlUtil {
	
	private static HtmlUtil mInstance = null;
	List<String> mCancelList = new ArrayList<String>();
	
	public static synchronized HtmlUtil getInstance() {
		if (mInstance == null) {
			mInstance = new HtmlUtil();
		}
		return mInstance;
	}
	
	public void cancelRequest(String url) {
		mCancelList.add(url);
	}
	
	
	/**
	 * One parsed entry; getTVSeriesListFromContent fills only link, title and status.
	 */
	public class TVSeries {
		/* 图片地址 */public String icon;
		/* 标题 */public String title;
		/* 评分 */public String rating;
		/* 演员 */public String actrs;
		/* 外链 */public String link;
		/* 缓存状态 */public int status; //ICONFAILURE = 0, DONE = 2
	}
	
	public class Episode {
		/* 外链 */public String link;
		/* 标题 */public String title;
	}
	
	public class PutPage {
		public List<String> mMp3List = new ArrayList<String>();
		public List<String> mDictationsList = new ArrayList<String>();
		public void addMp3Link(String url) {
			mMp3List.add(url);
		}
		
		public void addDictationContent(String Content) {
			mDictationsList.add(Content);
		}
	}
	
	/**
	 * 解析 zedge 页面内容获取下载地址
	 * @param pageContent  网页内容
	 * @return 下载地址
	 */
	public String getDownloadUrl(String pageContent) {
		Document doc = Jsoup.parse(pageContent);
		Elements links = doc.getElementsByClass("preview_button");
		// With no preview_button element, get(0) throws instead of returning null.
		return links.get(0).attr("href");
	}
	
	public List<TVSeries> getTVSeriesListFromContent(String pageContent) {
		List<TVSeries> tvList = new ArrayList<TVSeries>();
		// getElementsByClass matches a single class name, so the two classes "column grid_4" are
		// joined into one token before parsing.
		Document doc = Jsoup.parse(pageContent.replace("column grid_4", "column_grid_4"));
		Elements uls = doc.getElementsByClass("column_grid_4");
		if (uls == null || uls.size() <= 0)
			return tvList;
		
		for (Element ul : uls) {
			TVSeries tv = new TVSeries();
			Elements bs = ul.getElementsByTag("b");
			Elements ls = ul.getElementsByClass("audio");
			// Blocks without both a <b> and an element of class audio are skipped; title is the
			// inner HTML of the first <b>.
			if (bs != null && ls != null && bs.size() > 0 && ls.size() > 0) {
				tv.link = ul.getElementsByClass("audio").get(0).attr("href");
				tv.title = ul.getElementsByTag("b").get(0).html();
				// Relative and root-relative links are made absolute against the zedge host so the
				// local cache name matches the full URL.
				if (tv.link.startsWith("/"))
					tv.link = "http://www.zedge.net" + tv.link;
				else if (!tv.link.startsWith("http:") && !tv.link.startsWith("https:"))
					tv.link = "http://www.zedge.net/" + tv.link;
				// Status 2 when the cached file already exists locally, otherwise 0.
				if (HTTPLocalStorage.getLocalPictureFullPathOfTheURLIfExist(tv.link) != null) {
					tv.status = 2;
				} else {
					tv.status = 0;
				}
				tvList.add(tv);
			}
		}
		return tvList;
	}

}
