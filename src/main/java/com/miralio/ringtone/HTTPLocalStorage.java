/*
 * Maps a remote URL to a local cache path named by the hex MD5 of the URL plus its extension, and
 * reports whether that file exists. The path lies under external storage when it is mounted with
 * more than 1 MB free, otherwise under a fixed internal directory, and this choice is made again
 * on each call. Downloads write first to the same path with "tmp" appended.
 */
package com.miralio.ringtone;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HTTPLocalStorage {
	
	private static final String TAG = "LocalStorage";
	public static String TMP_FILE_PATH = "/ringtones/tmp/";
	public static String TMP_INNER_PATH = "/data/data/com.miralio.ringtonefunny/tmp/";
	
	/**
	 * 获取字符串的 MD5 摘要
	 * @param stingToBeDigest :
	 * @return 字符串的 MD5 摘要
	 */
	private static String getMD5DigestString(String stingToBeDigest) {
		String md5Digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digestBytes = md5.digest(stingToBeDigest.getBytes());
			if (digestBytes.length > 0) {
				md5Digest = new String();
				for (int i = 0; i < digestBytes.length; i++) {
					// %2x pads with a space and formats a byte as unsigned, so 10 gives " a" and
					// -1 gives "ff"; the replace below turns spaces into zeros, giving 32 hex
					// digits.
					md5Digest += String.format("%2x",digestBytes[i]);
				}
				md5Digest = md5Digest.replace(' ', '0');
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5Digest;
	}
	
	/**
	 * 获取在服务器上 URL 对应的文件在本地文件系统中的绝对路径
	 * @param url : 服务器上的图片 URL
	 * @return 对应的 URL 在本地文件系统中的路径
	 */
	public static String getLocalPictureFullPathOfTheURLIfExist(String url) {
		String ret = null;
		String fileName = HTTPLocalStorage.getNetFileLocalFullName(url);
		File file = new File(fileName);
		if (file.exists()) {
			ret = fileName;
		}
		return ret;
	}
	
	public static String getNetFileLocalFullName(String url) {
		/* 如果网络文件的路径中有后缀名，则使用之，无后缀名则使用 .unknow
		 * 文件的本地名将是文件网络 URL 的摘要加上后缀名
		 */
		String fileFullName = null;
		// Null for a null URL, one of 7 characters or fewer, or one with no '.' after the first
		// character.
		if (url == null || url.length() <= 7 || url.lastIndexOf('.') <= 0)
			return fileFullName;
		
		File sdCardDir = Environment.getExternalStorageDirectory();
		
		String extension = "";
		if (url.lastIndexOf('/') > url.lastIndexOf('.') || url.length() - url.lastIndexOf('.') > 5) { 
			extension = ".unknow";
		} else {
			extension = url.substring(url.lastIndexOf('.'));
		}
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
			&& getAvailableStore(sdCardDir.getAbsolutePath()) > 1 * 1024 * 1024) {
			fileFullName = sdCardDir.getAbsolutePath() + TMP_FILE_PATH 
				+ getMD5DigestString(url) + extension;
		} else {
			fileFullName = TMP_INNER_PATH + getMD5DigestString(url) + extension;
		}
		return fileFullName;
	}
	
	public static String getNetFileLocalTempName(String url) {
		return getNetFileLocalFullName(url) + "tmp";
	}
	
	/**
	 * 获取外存路径
	 * @return 外存路径，没有外存返回 null
	 */
	public static String getExternalStoragePath() {

        String status = Environment.getExternalStorageState();

        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }

        File file = Environment.getExternalStorageDirectory();
        if (file.canWrite() == false)
            return null;

        return file.getPath();
    }
	
	/**
	 * 获取指定路径所使用的存储空间的剩余容量
	 * @param filePath - 存储空间中任意文件的绝对路径
	 * @return 剩余存储量，单位：字节
	 */
    public static long getAvailableStore(String filePath) {
        StatFs statFs = new StatFs(filePath);

        long blocSize = statFs.getBlockSize();
        long availaBlock = statFs.getAvailableBlocks();

        // Both values are held as long before multiplying, so large volumes don't overflow int.
        return availaBlock * blocSize;
    }
}
