/*
 * Runs HTTP GET requests on worker threads or synchronously and returns the body as bytes, as a
 * string, or saved to a local file. Each asynchronous method stores the URL and callback in
 * instance fields, creates a Handler on the calling thread, and starts a thread that posts MSG_*
 * messages to it; the handler then calls the GetProtocal or DownloadProtocal method with mURL.
 * Failures travel as negative reason codes in arg1. Downloads go through the static download,
 * which hands the body to saveContentToFile; that method posts progress and completion through the
 * handler the worker stored in mDownloadHandler, and file paths come from HTTPLocalStorage.
 */
package com.miralio.ringtone;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP Client 类，支持 http 和 https 协议
 * 使用 get 异步请求和下载
 */
public class HTTPClient {
	
	/**
	 * Message codes shared by both handlers; progress messages are posted only from
	 * saveContentToFile.
	 */
	public static final int MSG_REQUEST_RECEIVE_DATA = 1;
	public static final int MSG_REQUEST_DID_FINISH = 2;
	public static final int MSG_REQUEST_FAILED = 3;
	/**
	 * Chunk size for saveContentToFile reads, so each progress step covers at most this many
	 * bytes.
	 */
	private static final int MAX_SAV_BUF = 4096;
	private static final String TAG = "HTTPClient";
	
	/**
	 * URL of the latest asynchronous request, read by both handlers when a message arrives rather
	 * than carried in the message.
	 */
	String mURL;
	/**
	 * Static, so the static saveContentToFile can post progress and finish messages; kept per
	 * thread, so each async download's worker posts to its own handler.
	 */
	static final ThreadLocal<DownloadHandler> mDownloadHandler = new ThreadLocal<DownloadHandler>();
	DownloadProtocal mDownloadProtocal;
	GetHandler mGetHandler;
	GetProtocal mGetProtocal;
	
	public static interface GetProtocal {
		public void didFinishGet(String url, byte[] receivedData);
		public void didFailedWithReason(String url, int reason);
	}
	
	public static interface DownloadProtocal {
		public void didFinishDownload(String url, String localPath);
		public void didReceiveData(String url, long totalSize, long receivedSize);
		public void didFailedWithReason(String url, int reason);
	}
	
	/**
	 * Turns worker messages into GetProtocal calls: the body arrives in msg.obj and the reason
	 * code in arg1.
	 */
	public class GetHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Neither get method posts progress, so nothing is done here.
			case MSG_REQUEST_RECEIVE_DATA:
				break;
			case MSG_REQUEST_DID_FINISH:
				byte[] receivedData = (byte[])msg.obj;
				mGetProtocal.didFinishGet(mURL, receivedData);
				break;
			case MSG_REQUEST_FAILED:
				int reason = msg.arg1;
				mGetProtocal.didFailedWithReason(mURL, reason);
				break;			
			}
			super.handleMessage(msg);
		}
		
	}
	
	/**
	 * Turns worker messages into DownloadProtocal calls, with progress counts in arg1 and arg2.
	 */
	public class DownloadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST_RECEIVE_DATA:
				// arg1 carries contentLength cast to int, so -1 here means the server sent no
				// length.
				long totalSize = msg.arg1;
				long totalReceivedSize = msg.arg2;
				mDownloadProtocal.didReceiveData(mURL, totalSize, totalReceivedSize);
				break;
			// On finish the path is rebuilt from mURL, which gives the same name saveContentToFile
			// renamed the temp file to.
			case MSG_REQUEST_DID_FINISH:
				//download finished
				String localPath = HTTPLocalStorage.getNetFileLocalFullName(mURL);
				mDownloadProtocal.didFinishDownload(mURL, localPath);
				break;
			case MSG_REQUEST_FAILED:
				int reason = msg.arg1;
				mDownloadProtocal.didFailedWithReason(mURL, reason);
				break;
			}
			super.handleMessage(msg);
		}
		
	}
	
	/**
	 * HTTPS get 请求
	 * @param path : 请求路径, URL
	 * @param protocal : 请求回调
	 */
	public void getHttps(String path, GetProtocal protocal) {
		mURL = path;
		// Created on the calling thread, so callbacks run there; under Android's Handler rules
		// that thread needs a Looper for this constructor to succeed.
		mGetHandler = new GetHandler();
		mGetProtocal = protocal;
		Thread workThread = new Thread() {
			public void run() {
				// Reason codes: -1 for a malformed URL, -2 for any IOException while connecting or
				// reading, including an error status that makes getInputStream throw; 0 means
				// success.
				int reason = 0;	
								
				InputStream instream = null;
				byte[] receivedData = null;
				try {
					URL url = new URL(mURL);
					instream = url.openConnection().getInputStream();
					receivedData = HTTPClient.getHttpBody(instream);
					instream.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
					reason = -1;
				} catch (IOException e1) {
					e1.printStackTrace();
					reason = -2;
				}
				// The result goes back through the handler so the callback runs on the caller's
				// thread, not on this worker.
				if (reason != 0) {
					//fail
					Message msg = new Message();
					msg.what = MSG_REQUEST_FAILED;
					msg.arg1 = reason;
					mGetHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = MSG_REQUEST_DID_FINISH;
					msg.obj = receivedData;
					mGetHandler.sendMessage(msg);
				}
			}
		};
		workThread.start();
		
	}
	
	public void get(String url, GetProtocal protocal) {	
		mURL = url;
		mGetHandler = new GetHandler();
		mGetProtocal = protocal;
		Thread workThread = new Thread() {
			public void run() {
				// Reason codes: -1 bad URI, -2 protocol error, -3 I/O error while executing, -4
				// I/O error reading the body, -5 a status other than 200 OK.
				int reason = 0;	
				byte[] receivedData = null;
				HttpParams params = new BasicHttpParams();
				// 30 s connect and read timeouts, a 64 KB socket buffer, and redirects followed.
				HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
				HttpConnectionParams.setSoTimeout(params, 30 * 1000);
				HttpConnectionParams.setSocketBufferSize(params, 65536);
				HttpClientParams.setRedirecting(params, true);
				HttpClient httpClient = new DefaultHttpClient(params);
				HttpGet getRequest = new HttpGet();
				// on any failure leave the block with reason set, the result is reported below
				request: {
					URI uri;
					try {
						uri = new URI(mURL);
					} catch (URISyntaxException e) {
						e.printStackTrace();
						reason = -1;
						break request;
					}
					getRequest.setURI(uri);
					HttpResponse response;
					try {
						response = httpClient.execute(getRequest);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						reason = -2;
						break request;
					} catch (IOException e) {
						e.printStackTrace();
						reason = -3;
						break request;
					}
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						HttpEntity entity = response.getEntity();
						InputStream instream = null;
						try {
							instream = entity.getContent();
							receivedData = HTTPClient.getHttpBody(instream);
						} catch (IOException e) {
							e.printStackTrace();
							reason = -4;
						}
					} else {
						// Aborting drops the connection instead of reading the unwanted error
						// body.
						getRequest.abort();
						reason = -5;
					}
				}
				// Runs after the labeled block on every path, success or failure, so the client's
				// connections are closed before the result is reported.
				httpClient.getConnectionManager().shutdown();
				if (reason != 0) {
					//fail
					Message msg = new Message();
					msg.what = MSG_REQUEST_FAILED;
					msg.arg1 = reason;
					mGetHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = MSG_REQUEST_DID_FINISH;
					msg.obj = receivedData;
					mGetHandler.sendMessage(msg);
				}
			}
		};
		workThread.start();
	}
	
	/**
	 * 同步 get 请求
	 * @param url
	 * @return 响应内容，失败返回 null
	 */
	public static String get(String url) {
		// Returns null for a bad URI, any execute or read error, or a status other than 200;
		// otherwise the body as decoded by getHttpString.
		String resultString = null;
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		HttpConnectionParams.setSocketBufferSize(params, 65536);
		HttpClientParams.setRedirecting(params, true);
		// The params built above are not passed to this client, so its own defaults apply, except
		// for redirecting, which is set on its own params.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("");
		HttpClientParams.setRedirecting(httpClient.getParams(), true);
		HttpGet getRequest = new HttpGet();
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			httpClient.close();
			return resultString;
		}
		getRequest.setURI(uri);
		HttpResponse response = null;
		try {
			response = httpClient.execute(getRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			httpClient.close();
			return resultString;
		} catch (IOException e) {
			e.printStackTrace();
			httpClient.close();
			return resultString;
		}
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			InputStream instream = null;
			try {
				instream = entity.getContent();
				resultString = HTTPClient.getHttpString(instream);
			} catch (IOException e) {
				e.printStackTrace();
				httpClient.close();
				return resultString;
			}
		} else {
			getRequest.abort();
		}
		httpClient.close();
		return resultString;
	}
	
	/**
	 * Blocking download of urlString into the local cache; returns 0 on success or a negative
	 * reason: -1 bad URL, -2 protocol error, -3 I/O during execute, -4 I/O while saving, -5
	 * non-200 status, -7 a short body from saveContentToFile. Progress and finish messages go out
	 * only when the calling thread has set mDownloadHandler.
	 */
	public static int download(String urlString) {
		int reason = 0;

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		// 128 KB socket buffer here, twice the size used by get.
		HttpConnectionParams.setSocketBufferSize(params, 128 * 1024);
		HttpClientParams.setRedirecting(params, true);
		HttpClient httpClient = new DefaultHttpClient(params);
		HttpGet getRequest = new HttpGet();
		getRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.2 (KHTML, like Gecko) Chrome/15.0.874.106 Safari/535.2");
		getRequest.setHeader("Referer", urlString);
		URI uri = null;
		try {
			URL url = new URL(urlString);
			// Going through URL and the multi-argument URI constructor quotes characters that new
			// URI(String) would reject, so a path "/my song.mp3" becomes "/my%20song.mp3"; the
			// fragment is dropped.
			uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			reason = -1;
			return reason;
		} catch (MalformedURLException e) {
			// A malformed URL is a bad URI too.
			e.printStackTrace();
			reason = -1;
			return reason;
		}

		getRequest.setURI(uri);
		HttpResponse response;
		try {
			response = httpClient.execute(getRequest);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			reason = -2;
			return reason;
		} catch (IOException e) {
			e.printStackTrace();
			reason = -3;
			return reason;
		}
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			HttpEntity entity = response.getEntity();
			try {
				reason = HTTPClient.saveContentToFile(entity, urlString);
			} catch (IOException e) {
				e.printStackTrace();
				reason = -4;
			}
		} else {
			getRequest.abort();
			reason = -5;
		}
		httpClient.getConnectionManager().shutdown();
		return reason;
	}
	
	/**
	 * Asynchronous download; results arrive through downloadProtocal on the calling thread.
	 */
	public void download(String url, DownloadProtocal downloadProtocal) {
		mURL = url;
		// Created here so it is bound to the calling thread's Looper; the worker only keeps a
		// reference to it.
		final DownloadHandler downloadHandler = new DownloadHandler();
		mDownloadProtocal = downloadProtocal;
		Thread workThread = new Thread() {
			public void run() {
				// Must come before download so saveContentToFile, running on this same thread,
				// finds the handler and posts progress and finish.
				mDownloadHandler.set(downloadHandler);
				int reason = HTTPClient.download(mURL);
				// Only failures are posted here; success and progress were already sent from
				// inside saveContentToFile.
				if (reason != 0) {
					Message msg = new Message();
					msg.what = MSG_REQUEST_FAILED;
					msg.arg1 = reason;
					downloadHandler.sendMessage(msg);
				}
			}
		};
		
		workThread.start();
	}
	
	/**
	 * Writes to a temp name and renames only after the full Content-Length arrives, or the end of
	 * a body without one, so a partial file never has the final name.
	 */
	protected static int saveContentToFile(HttpEntity entity, String fileUrl) throws IOException {
		int reason = 0;
		String path = HTTPLocalStorage.getNetFileLocalTempName(fileUrl);
		File file = new File(path);
		// Parent directories are created first because the cache directory may not exist yet.
		if (!file.exists()) {
			File parentfile = file.getParentFile();
			parentfile.mkdirs();
			file.createNewFile();
		} else {
			// Removing a leftover temp file matters because the stream below opens in append mode,
			// so stale bytes would otherwise come before the new body.
			file.delete();
		}
		
		byte[] byteBuf = new byte[MAX_SAV_BUF];
		InputStream is = entity.getContent();
		FileOutputStream fos = new FileOutputStream(file, true);
		int savedLength = 0;
		long contentLength = entity.getContentLength();
		// Null when no handler was set on this thread, as with a direct call to the static
		// download; then no messages are sent.
		DownloadHandler downloadHandler = mDownloadHandler.get();
		// With an unknown length (-1) the body is read to the end of the stream.
		while (contentLength < 0 || savedLength < contentLength) {
			int readLength;
			// Reads never pass contentLength: with 10000 bytes and a 4096 buffer the reads ask for
			// 4096, 4096, then 10000 - 8192 = 1808.
			if (contentLength < 0 || contentLength - savedLength > MAX_SAV_BUF) {
				readLength = is.read(byteBuf, 0, MAX_SAV_BUF);
			} else {
				readLength = is.read(byteBuf, 0, (int)(contentLength - savedLength));
			}
			if (readLength == -1) {
				// Without a length this is the end of the body; with one it came before
				// Content-Length bytes, and -7 overrides this after the loop.
				if (contentLength >= 0)
					reason = -6;
				break;
			} else {
				fos.write(byteBuf, 0, readLength);
				savedLength += readLength;
				fos.flush();
				// One progress message per successful read, carrying the total length and the
				// running count.
				Message msg = new Message();
				msg.what = MSG_REQUEST_RECEIVE_DATA;
				msg.arg1 = (int)contentLength;
				msg.arg2 = savedLength;
				if (downloadHandler != null)
					downloadHandler.sendMessage(msg);
			}
		}
		if (is != null) {
			is.close();
		}
		// With an unknown length contentLength is -1, so this test is false and a body read to end
		// of stream counts as complete.
		if (savedLength < contentLength) {
			if (fos != null) {
				fos.close();
			}
			if (file != null) {
				file.delete();
			}
			reason = -7;
			//failed
		} else {
			//success
			fos.close();
			// Renaming to the digest-based final name is what lets
			// getLocalPictureFullPathOfTheURLIfExist find the file.
			String realName = HTTPLocalStorage.getNetFileLocalFullName(fileUrl);
			File realFile = new File(realName);
			file.renameTo(realFile);
			if (downloadHandler != null)
				downloadHandler.sendEmptyMessage(MSG_REQUEST_DID_FINISH);
		}
		return reason;
	}
	
	/**
	 * Collects the whole stream in memory in 10 KB reads; the loop stops on the first read that
	 * returns 0 or less.
	 */
	protected static byte[] getHttpBody(InputStream instream) throws IllegalStateException, IOException {
		byte[] body = null;
		if (instream != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[10 * 1024];
			int len;
			while ((len = instream.read(buffer)) > 0) {
				baos.write(buffer, 0, len);
			}
			Log.e("fuck size", "baos "+baos.size());
			body = baos.toByteArray();
			baos.close();
		}
		Log.e("fuck size", "body "+body.length);
		return body;
	}
	
	/**
	 * Unlike getHttpBody, a read of 0 bytes does not stop the loop; only end of stream does. Bytes
	 * are decoded with the platform default charset.
	 */
	protected static String getHttpString(InputStream instream) throws IllegalStateException, IOException {
		String body = null;
		if (instream != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			baos.reset();
			while (true) {
				int len = instream.read(buffer);
				if (len > 0) {
					baos.write(buffer, 0, len);
				}
				if (len < 0) {
					break;
				}
			}
			baos.flush();
			body = new String(baos.toByteArray());
			baos.close();
		}
		return body;
	}
	
}
