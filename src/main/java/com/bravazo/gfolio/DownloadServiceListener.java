/*
 * A one-method callback interface whose only notification is downloadsChanged.
 */
package com.bravazo.gfolio;

public interface DownloadServiceListener
{
	public void downloadsChanged();
}
