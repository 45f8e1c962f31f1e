/*
 * Maps a remote URL to a local cache file name and checks whether that file is already on disk.
 * getNetFileLocalFullName hashes the URL with MD5 for the base name and normalizes the extension.
 * It picks a directory under external storage when that storage is mounted and getAvailableStore
 * reports more than 1 MiB free, and a fixed relative path otherwise. The existence check and the
 * temp-name helper both build on that name, so for the same URL and storage state they agree with
 * it.
 */
package com.lansalix.adstatistics;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HTTPLocalStorage {

    public static String TMP_FILE_PATH = "/ringtones/tmp/";
    public static String TMP_INNER_PATH = "/ringtones/";

    private final static String TAG = "LocalStorage";

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
     * if MD5 is unavailable. "%2x" pads a one-digit byte with a space, which the replace turns
     * into '0': byte 0x0a formats as " a" and ends as "0a". Negative bytes format as their
     * unsigned value, so each byte gives two characters.
     */
    private static String getMD5DigestString(String stingToBeDigest) {
        String md5Digest = null;
        MessageDigest msgDigest = null;
        try {
            msgDigest = MessageDigest.getInstance("MD5");
            byte[] byArray = msgDigest.digest(stingToBeDigest.getBytes());
            if (byArray.length > 0) {
                md5Digest = new String();
                for (int i = 0; i < byArray.length; i++) {
                    md5Digest += String.format("%2x", byArray[i]);
                }
                md5Digest = md5Digest.replace(' ', '0');
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return md5Digest;
    }

    /**
     * Returns the cache path only when that file already exists, else null. A null name for an
     * unusable URL makes new File throw, and the empty catch turns that into null as well.
     */
    public static String getLocalPictureFullPathOfTheURLIfExist(String url) {
        String ret = null;
        try {
            String fileName = getNetFileLocalFullName(url);
            File file = new File(fileName);
            if (file.exists()) {
                ret = fileName;
            }

        } catch (Exception ex) {
        }
        return ret;
    }

    public static String getNetFileLocalFullName(String url) {
        String fileFullName = null;
        // A usable URL is non-null, longer than 7 characters and has a '.' after its first
        // character; anything else yields null.
        if ((url != null) && (url.length() > 7) && (url.lastIndexOf('.') > 0)) {
            String extension = "";
            File sdCardDir = Environment.getExternalStorageDirectory();
            if ((url.lastIndexOf('/') > url.lastIndexOf('.'))
                    || ((url.length() - url.lastIndexOf('.')) > 5)) {
                extension = ".unknow";
            } else {
                extension = url.substring(url.lastIndexOf('.'));
            }

            if (extension.equalsIgnoreCase(".jpg")
                    || extension.equalsIgnoreCase(".jpeg")
                    || extension.equalsIgnoreCase(".png"))
                extension = ".til";

            if ((Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
                    && (getAvailableStore(sdCardDir.getAbsolutePath()) > 1024 * 1024)) {
                fileFullName = sdCardDir.getAbsolutePath()
                        + TMP_FILE_PATH + getMD5DigestString(url) + extension;
            } else {
                fileFullName = TMP_INNER_PATH
                        + getMD5DigestString(url) + extension;
            }
        }
        return fileFullName;
    }

    public static String getNetFileLocalTempName(String url) {

        return getNetFileLocalFullName(url) + "tmp";
    }

    public static String getExternalStoragePath() {

        String SDCardpath;
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Read and Write
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        }

        if (mExternalStorageAvailable && Environment.getExternalStorageDirectory().canWrite()) {
            SDCardpath = Environment.getExternalStorageDirectory().getPath();
        } else {
            SDCardpath = null;
        }

        return SDCardpath;
    }

    public static long getAvailableStore(String filePath) {
        // 取得sdcard文件路径
        StatFs statFs = new StatFs(filePath);
        // 获取block的SIZE
        long blocSize = statFs.getBlockSize();
        // 可使用的Block的数量
        long availaBlock = statFs.getAvailableBlocks();
        return availaBlock * blocSize;
    }
}
