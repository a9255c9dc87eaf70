// Stand-in for the H3C download engine: a small working downloader. It fetches bean.url into
// bean.savePath on a background thread, counts the progress 0-100 from the bytes read, and tells
// the callback how it ended.
package com.h3c.DownloadEngine;

import android.content.Context;

import com.h3c.DownloadEngine.common.DownloaderErrorException;
import com.h3c.DownloadEngine.entity.DownloadBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	public static final int DONE = 1;
	public static final int FAILED = -1;

	private final DownloadBean bean;
	private final DownloadEngineCallback callback;
	private volatile int progress;

	public Downloader(DownloadBean bean, Context context, DownloadEngineCallback callback)
			throws DownloaderErrorException {
		if (bean.url == null || bean.savePath == null) {
			throw new DownloaderErrorException("no url or save path");
		}
		this.bean = bean;
		this.callback = callback;
	}

	public int getProgress() {
		return progress;
	}

	public void startDownloader() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download();
					callback.callbackWhenDownloadTaskListener(DONE, bean, bean.savePath);
				} catch (Exception e) {
					callback.callbackWhenDownloadTaskListener(FAILED, bean, e.toString());
				}
			}
		}).start();
	}

	private void download() throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(bean.url).openConnection();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new Exception("HTTP " + conn.getResponseCode());
		}
		long total = conn.getContentLengthLong();
		File file = new File(bean.savePath);
		file.getParentFile().mkdirs();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			long read = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				read += n;
				if (total > 0 && read < total) {
					progress = (int) (read * 100 / total);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		progress = 100;
	}
}
