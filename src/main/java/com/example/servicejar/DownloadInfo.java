package com.example.servicejar;

import java.io.Serializable;

/**
 * One app's download record, kept by GoogleDownloader under its task id.
 * status: 0 none, 1 downloading, 2 downloaded, 3 installed, 4 installed and its package deleted.
 */
public class DownloadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public long downloadId;
	public int status;
	public String id;
	public String flag;

	public DownloadInfo(long downloadId, int status, String id) {
		this(downloadId, status, id, null);
	}

	public DownloadInfo(long downloadId, int status, String id, String flag) {
		this.downloadId = downloadId;
		this.status = status;
		this.id = id;
		this.flag = flag;
	}
}
