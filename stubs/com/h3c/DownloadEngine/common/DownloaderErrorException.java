// Stand-in for the H3C download engine: thrown when a download can't be set up.
package com.h3c.DownloadEngine.common;

public class DownloaderErrorException extends Exception {

	public DownloaderErrorException(String message) {
		super(message);
	}
}
