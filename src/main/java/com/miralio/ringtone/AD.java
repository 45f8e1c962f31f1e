/*
 * Holds process-wide static state that other classes read and write: ad unit identifiers and
 * display flags, series lists and the episode selection, and fetched page text with its parsed
 * document.
 */
package com.miralio.ringtone;

import java.util.List;

import org.w3c.dom.Document;

public class AD {

    public static String id = "YOUR_AD_UNIT_ID";
    public static int adType = 0;
    public static boolean isShowAd = false;
    public static List<HtmlUtil.TVSeries> tvList1;
    public static List<HtmlUtil.TVSeries> tvList;
    public static String epId;
    public static int selectedEpisode;
    public static String mNetString;
    public static String body;
    public static Document mDoc;
    public static String inId = "YOUR_AD_UNIT_ID";
    public static boolean spShown = false;
}
