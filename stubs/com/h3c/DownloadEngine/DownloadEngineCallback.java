// Stand-in for the H3C download engine: the callback that hears how a download ended.
package com.h3c.DownloadEngine;

import com.h3c.DownloadEngine.entity.DownloadBean;

public interface DownloadEngineCallback {

	/** status is Downloader.DONE with the saved path, or Downloader.FAILED with the error. */
	void callbackWhenDownloadTaskListener(int status, DownloadBean bean, String message);
}
