package com.example.servicejar;

/**
 * Called back by ClientUtil.loadDownloadConfig when the download config has loaded.
 */
public interface DownloadCallback {

	void onConfigLoaded(String config);
}
