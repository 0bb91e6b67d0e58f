/*
 * Moves the app's stored album files from an old storage location to a new one. The root subfolder
 * is chosen by the "usegfolio" preference. While copying it holds a partial wake lock and a
 * process-wide system property, and it reports album and image progress to the activity. On
 * success the new location is saved as "storageLocation". Errors show a non-cancelable dialog
 * whose OK sets RESULT_CANCELED and finishes the activity. Otherwise onPostExecute finishes with
 * RESULT_OK for a non-null result and RESULT_CANCELED for null. cancel() only sets a flag that is
 * checked before the move starts and before each album and image.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.LocationMoveActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class LocationMoveAsyncTask extends AsyncTask<Object, Void, Object>
{
	private LocationMoveActivity m_activity = null;
	private String m_oldLocation = null;
	private String m_newLocation = null;
	private boolean m_cancel = false;
	/**
	 * Set only by the catch block, so onPostExecute can leave finishing to the error dialog
	 * instead of closing the activity twice.
	 */
	private Throwable m_exception = null;

	public LocationMoveAsyncTask(LocationMoveActivity activity, String oldLocation, String newLocation)
	{
		m_activity = activity;
		m_oldLocation = oldLocation;
		m_newLocation = newLocation;
	}
	
	public void cancel()
	{
		m_cancel = true;
	}
	
	@Override
	protected Object doInBackground(Object... arg0)
	{
		// Cancelled before starting: the null result makes onPostExecute set RESULT_CANCELED.
		if (m_cancel)
			return null;
	
		PowerManager.WakeLock sWakeLock = null;
		try {
			PowerManager power = (PowerManager)m_activity.getSystemService(Context.POWER_SERVICE);

			// A partial wake lock keeps the CPU running with the screen off during a long copy; if
			// it cannot be obtained, the move still proceeds.
			sWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "flick" + "cancel" + "WakeLock");
			if (!sWakeLock.isHeld())
			{
				sWakeLock.acquire();
				Bravazo.log("acquired wake lock");
			}
		}
		catch (Throwable error)
		{
			Bravazo.log("unable to get wake lock", error);
		}
		try
		{
			// Set for the length of the move and removed in the finally block on every exit path.
			System.setProperty("flick" + "cancel", "true");
			Thread.sleep(1000);
			SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(m_activity);
			boolean useGFolio = pm.getBoolean("usegfolio", false);
			String rootfolder = "dropfolio/files/";
			if (useGFolio)
				rootfolder = "gfolio/files/";
			String oldPrefix = SDKHelper.getStorageLocationPrefix(m_oldLocation);
			String newPrefix = SDKHelper.getStorageLocationPrefix(m_newLocation);
			File root = new File(m_oldLocation + oldPrefix + rootfolder);
			File newroot = new File(m_newLocation + newPrefix + rootfolder);
			
			// m_exception stays null on this path, so onPostExecute also sets RESULT_CANCELED and
			// finishes while the dialog is up.
			if (!newroot.exists() && !newroot.mkdirs())
			{
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						MaterialDialog dialog = new MaterialDialog.Builder(m_activity)
						.title("Error")
						.content("Unable to create directories at new location.  Is the location read only?")
						.positiveText(R.string.dialog_ok)
						.positiveFocus(true)
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								m_activity.setResult(Activity.RESULT_CANCELED);
								m_activity.finish();
							}
						}).cancelable(false).build();
						dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
						dialog.show();
					}
				});
				return null;
			}
			
			int total = 0;
			// If the old root cannot be listed, no files are moved, yet the new location is still
			// saved and the result counts as success.
			String[] albums = root.list();
			if (albums != null)
				total = albums.length;
			if (albums != null)
			{
				int index = 1;
				for (String albumName : albums)
				{
					// Progress is 1-based and sent before the cancel check, for example 3 of 10
					// for the third album.
					m_activity.updateAlbumProgress(index++, total);
					if (m_cancel)
						return null;
					// Entries starting with these prefixes, or named exactly CONTACT_, are left at
					// the old location.
					if (albumName != null && (albumName.startsWith("ALBUMS") || albumName.startsWith("IMAGES") || albumName.startsWith("CONTACTLIST") || albumName.equals("CONTACT_")))
						;
					else {
						File album = new File(root, albumName);
						File newalbum = new File(newroot, albumName);
						if (album.isDirectory())
						{
							// Album directories are moved one image at a time so per-image
							// progress can be reported; other entries go through move directly.
							newalbum.mkdirs();
							String[] images = album.list();
							
							int imageTotal = 0;
							if (images != null)
								imageTotal = images.length;
														
							if (images != null)
							{
								int imageIndex = 1;
								for (String imageName : images)
								{
									m_activity.updateImageProgress(imageIndex++, imageTotal);
									if (m_cancel)
										return null;
									File imagefile = new File(album, imageName);
									File newimagefile = new File(newalbum, imageName);
									move(imagefile, newimagefile);
								}
							}
							// File.delete removes a directory only when it is empty, so the album
							// folder stays if any image was not moved.
							album.delete();
						}
						else
							move(album, newalbum);
					}
				}
			}
			// Reached only after a full pass; a cancel returns before this, so the saved location
			// stays the old one.
			SharedPreferences.Editor e = pm.edit();
			e.putString("storageLocation", m_newLocation);				
			SDKHelper.commit(e);
			return new Object();
			
		} catch (Throwable error) {
			m_exception = error;
			final Throwable toss = error;
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					MaterialDialog dialog = new MaterialDialog.Builder(m_activity)
					.title("Error")
					.content("An error occurred during the move: " + toss.getLocalizedMessage())
					.positiveText(R.string.dialog_ok)
					.positiveFocus(true)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which)
						{
							m_activity.setResult(Activity.RESULT_CANCELED);
							m_activity.finish();
						}
					}).cancelable(false).build();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
					dialog.show();
				}
			});
			Bravazo.log("Exception during move", error);
		} finally {
			// Runs on every exit, including cancel and error returns, so the lock and property
			// never outlive the task.
			System.getProperties().remove("flick" + "cancel");
			if (sWakeLock != null)
				sWakeLock.release();
		}				
		return null;
	}
	
	/**
	 * Moves recursively. Directories are recreated at the target, filled, then deleted at the
	 * source. A file is copied and its source deleted only when the target does not already exist;
	 * otherwise the source stays. A FileNotFoundException is logged and skipped, while any other
	 * error propagates to doInBackground's catch.
	 */
	public void move(File oldFile, File newFile) throws Throwable
	{
		try {
			if (oldFile.isDirectory())
			{
				newFile.mkdirs();
				String[] files = oldFile.list();
				if (files != null)
					for (String file : files)
						move(new File(oldFile, file), new File(newFile, file));
				oldFile.delete();
			}
			else
			{
				if (!newFile.exists())
				{
					FileInputStream fis = new FileInputStream(oldFile);
			        FileOutputStream fos = new FileOutputStream(newFile);
			        byte buf[] = new byte[8192];
			        int len = 0;
			        while ((len = fis.read(buf)) > 0) 
			        	fos.write(buf, 0, len);
			        fos.flush();
			        fos.close();
			        fis.close();
					oldFile.delete();
				}
			}
		} catch (FileNotFoundException error) {
			Bravazo.log("Move exception: ", error);
		}
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		// The error dialog already sets the result and finishes the activity on OK.
		if (m_exception != null)
			return;
		if (result != null)
			m_activity.setResult(Activity.RESULT_OK);
		else
			m_activity.setResult(Activity.RESULT_CANCELED);
		m_activity.finish();
	}
}
