/*
 * Contract a sync service offers its clients: running state, pending uploads, last status text,
 * download, upload and per-upload listeners, cancelling, and clearing.
 */
package com.bravazo.gfolio;

import com.bravazo.gfolio.data.UploadData;

import java.util.List;

public interface SyncServiceBinder
{
	boolean isRunning();

	List<UploadData> getUploadData();

	void setDownloadServiceListener(DownloadServiceListener listener);
	void removeDownloadServiceListener();
	void setUploadServiceListener(UploadServiceListener listener);
	void setListener(UploadData ud, UploadListener l);

	void cancel(UploadData ud);
	void cancel();

	void clear();

	String getLastStatus();
}
