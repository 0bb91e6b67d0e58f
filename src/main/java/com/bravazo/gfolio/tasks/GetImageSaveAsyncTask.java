/*
 * Downloads one photo or video and saves it to a folder under the download directory before
 * Android Q, or into the MediaStore under DCIM from Q on. When Constants.fotoFolio is set, the URL
 * and file name come from the image's own fields. Otherwise the code logs in and reads the Drive
 * file's metadata to get its download URL, title and MIME type. doInBackground returns the saved
 * path, or null with the failure kept in m_exception. onPostExecute then stops the progress
 * display, triggers a media scan where needed, and shows either a saved message or an error
 * dialog.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IMediaScanner;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetImageSaveAsyncTask extends CustomAsyncTask<Object, Void, String>
{
	/**
	 * Must implement IProgress, because onPostExecute casts it. It also supplies the content
	 * resolver and strings.
	 */
	private Activity m_activity = null;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;
	private SnapImage m_image = null;
	private String m_type = null;
	/**
	 * Folder name under the download directory before Q, or under DCIM from Q on.
	 */
	private String m_destination = null;
	/**
	 * Written by doInBackground on failure and read by onPostExecute on the UI thread.
	 */
	private UserException m_exception = null;

	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, String destination)
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
		m_destination = destination;
	}
	
	
	public GetImageSaveAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, SnapImage image, String type)
	{
		// Uses the app name as the default destination folder.
		this(activity, bravazo, album, image, type, activity.getString(R.string.app_name));
	}

	/**
	 * Downloads the image into the download directory, or on newer systems
	 * writes it into the MediaStore.
	 *
	 */

	@Override
	protected String doInBackground(Object... objs) 
	{
		String file = null;
		try
		{
			// In the fotoFolio branch the id names the file: for example, id "42" with type
			// "video" gives "42.mp4" with video/mp4, and any other type gives "42.jpg".
			String id = (String)m_image.get("id");
			String url = null;
			if (Constants.fotoFolio)
			{
				String title = null;
				String mimeType = "image/jpeg";
				if ("video".equals(m_image.get("type")))
				{
					url = (String)m_image.get("source");
					title = id + ".mp4";
					mimeType = "video/mp4";
				}
				else
				{
					url = (String)m_image.get("url");
					title = id + ".jpg";
				}
				// Before Q the code writes a file directly; from Q on it writes through the
				// MediaStore with a relative path instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				{
					File dlDir = new File(SDKHelper.getDownloadDirectory(m_activity));
					dlDir.mkdirs();
					File dst = new File(dlDir, m_destination);
					dst.mkdirs();
					// Rejects names that escape dst, such as "../x.jpg".
					File output = fileInside(dst, title);
		
					HttpHelpers.getImage(this, m_bravazo, output, url);
					file = output.getAbsolutePath();
				}
				else
				{
					byte[] buffer = new byte[8192];
					File dlDir = new File(SDKHelper.getDownloadDirectory(m_activity));
					File output = new File(dlDir, title);
					// This overload returns a stream, which insertImage copies into a new
					// MediaStore entry.
					InputStream ist = HttpHelpers.getImage(this, m_bravazo, output, url, true);	
					insertImage(m_activity.getContentResolver(), ist, title, m_destination, buffer, mimeType);
					// This path is not scanned on Q and later; onPostExecute uses it only as a
					// non-null success result.
					file = output.getAbsolutePath();
				}
			}
			else
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
				{
					File dlDir = new File(SDKHelper.getDownloadDirectory(m_activity));
					dlDir.mkdirs();
					File dst = new File(dlDir, m_destination);
					dst.mkdirs();
					// Login has to happen before the Drive request below.
					SnapBasicOperations.login(m_activity, m_bravazo.getAccount());
					com.google.api.services.drive.model.File item = Account.getDrive(m_activity).files().get((String)m_image.get("id")).execute();
					// The name comes from the "description" field and is checked by fileInside.
					File output = fileInside(dst, (String)m_image.get("description"));
		
					HttpHelpers.getImage(this, m_bravazo, output, item.getDownloadUrl());
					file = output.getAbsolutePath();
				}
				else
				{
					byte[] buffer = new byte[8192];
					com.google.api.services.drive.model.File item = Account.getDrive(m_activity).files().get((String)m_image.get("id")).execute();
					File dlDir = new File(SDKHelper.getDownloadDirectory(m_activity));
					File output = new File(dlDir, item.getTitle());
					InputStream ist = HttpHelpers.getImage(this, m_bravazo, output, item.getDownloadUrl(), true);	
					insertImage(m_activity.getContentResolver(), ist, item.getTitle(), m_destination, buffer, item.getMimeType());
					file = output.getAbsolutePath();
				}
			}
		}
		catch(UserException t)
		{
			m_exception = t;
		}
		catch(Throwable t)
		{
			Bravazo.log("Exception", t);
			// Any other failure is logged and mapped to a generic message, so the dialog always
			// has text.
			m_exception = new UserException(R.string.error_unexpected);
		}
		return file;
	}
	
	/**
	 * Lets the media scanner pick up the saved file and shows a saved message, or the error.
	 */

	@Override
	protected void onPostExecute(String reason) 
	{
		((IProgress)m_activity).stopProgress();
		// A null result means nothing was saved. A cancelled task shows neither the message nor
		// the dialog.
		if (reason != null && !isCancelled())
		{
			try
			{
		    	// Below API 19 a MEDIA_MOUNTED broadcast for the parent folder triggers a rescan
		    	// there.
		    	if (SDKHelper.VERSION < 19)
		        	m_activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, android.net.Uri.fromFile(new File(reason).getParentFile())));
		        // Only pre-Q files need an explicit scan, because entries made from Q on are
		        // inserted through the MediaStore.
		        if (m_activity instanceof IMediaScanner && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
		        	((IMediaScanner)m_activity).scan(reason);
		        Constants.showError(m_activity, R.string.saved, Constants.DURATION_ERROR);
			}
			catch(Throwable t)
			{
				Bravazo.log("Exception", t);
			}
		}
		else if (m_exception != null && !isCancelled())
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
	}
	
	/**
	 * Builds the metadata, inserts a row into the Video or Images collection depending on the MIME
	 * type, and streams the data into it. On failure it deletes any row it created and rethrows.
	 */
	private final void insertImage(ContentResolver cr, InputStream srcImageIn, 
            String filename, String folder, byte[] internalBuffer, String mimeType) throws IOException
    {
		// Picks the collection by MIME prefix: for example, "video/mp4" goes to Video and
		// "image/png" goes to Images.
		boolean video = mimeType != null && mimeType.startsWith("video");
        // Save the image
		Uri uri = null;
		
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, filename);
        if (video)
        {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        else
        {
            // An image without a MIME type is recorded as image/jpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "image/jpeg");
        }
        // MediaStore dates here are in seconds, so milliseconds are divided by 1000.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis() / 1000);
        // Places the item under DCIM/<folder>, for example "DCIM/MyApp" with the default
        // destination.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + folder);

        try
        {
        	if (srcImageIn != null)
        	{
        		if (video)
        			uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        		else
        			uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            	writeImage(srcImageIn, cr.openOutputStream(uri), internalBuffer);
        	}
        	else
        		cr.delete(null, null, null);
        }
        catch (Exception ex)
        {
        	Bravazo.log("", ex);
        	// Removes the inserted row so that a failed copy does not leave an empty entry behind.
        	if (uri != null)
        		cr.delete(uri, null, null);
        	throw ex;
        }
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling such as "dirX" does not
     * count as being inside "dir".
     */
    private static File fileInside(File dir, String name) throws IOException
    {
    	File output = new File(dir, name);
    	String dirPath = dir.getCanonicalPath() + File.separator;
    	if (!output.getCanonicalPath().startsWith(dirPath))
    		throw new IOException("Invalid file name: " + name);
    	return output;
    }

    /**
     * Copies in chunks the size of the caller's buffer and checks for cancellation after each
     * chunk. The finally block closes the source and both output streams, so callers must not
     * reuse them.
     */
    private final void writeImage(InputStream srcImageIn, OutputStream out, byte[] internalBuffer) throws IOException
    {
    	BufferedOutputStream dstImageOut = new BufferedOutputStream(out, 8192);
    	try
    	{
    		while(true)
	    	{
	    		int len = srcImageIn.read(internalBuffer);
	    		if (len == -1)
	    		{
	    			return;
	    		}
	    		dstImageOut.write(internalBuffer, 0, len);
	
	    		// On cancel the copy stops after the current chunk, keeping what was already
	    		// written.
	    		if (isCancelled())
	    			break;
	    	}
    	}
    	finally
    	{
    		// flush and close all streams returned
    		dstImageOut.flush();
    		dstImageOut.close();
    		out.flush();
    		out.close();
    		srcImageIn.close();
    	}
    }

}
