package com.talsavia.ptsdk.util;

/**
 * Where to download an APK from, and the MD5 it must have.
 */
public class DownloadInfo {
	public String url;
	public String md5;

	public DownloadInfo(String url, String md5) {
		this.url = url;
		this.md5 = md5;
	}
}
