/*
 * Lets long-running work hand a progress dialog to its owner and later ask the owner to dismiss
 * it.
 */
package com.bravazo.gfolio;

import com.afollestad.materialdialogs.MaterialDialog;

public interface IProgress
{
	public void setProgress(MaterialDialog progressDialog);
	public void stopProgress();
}
