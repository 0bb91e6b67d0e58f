/*
 * Callback interface announcing that the set of uploads changed.
 */
package com.bravazo.gfolio;

public interface UploadServiceListener
{
	public void uploadsChanged();
}
