/*
 * Gives the location of an upload image file inside the app's storage directory, creating that
 * directory if needed, with "upload.jpg" as the default name and a file URI form; IMAGE_CAPTURE is
 * a request-code constant.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

public class Upload
{
	public final static int IMAGE_CAPTURE = 542;
	
	public static File getFile(Context context)
	{
		return getFile(context, "upload.jpg");
	}
	
	public static File getFile(Context context, String name)
	{
		PreferenceManager.getDefaultSharedPreferences(context);

		String location = SDKHelper.getDataDirectoryProperty(context);
		File dir = new File(location + SDKHelper.getStorageLocation(context));
		// mkdirs also creates missing parent directories and does nothing if the directory already
		// exists.
		dir.mkdirs();
		return new File(dir, name);
	}
	
	public static Uri getURI(Activity activity)
	{
		// Produces a file-scheme URI for the default "upload.jpg" path.
		return Uri.fromFile(getFile(activity));
	}
}
