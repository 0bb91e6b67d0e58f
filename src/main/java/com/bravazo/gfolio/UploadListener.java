/*
 * Single-method callback that receives an UploadData item through changed.
 */
package com.bravazo.gfolio;

import com.bravazo.gfolio.data.UploadData;

public interface UploadListener
{
	public abstract void changed(UploadData data);
}
