// Stand-in for the H3C download engine: one file to download, url into savePath.
package com.h3c.DownloadEngine.entity;

public class DownloadBean {
	public String fileId;
	public String fileName;
	public String packageName;
	public String title;
	public String iconUrl;
	public String url;
	public String savePath;
}
