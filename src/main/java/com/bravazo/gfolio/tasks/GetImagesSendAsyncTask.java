/*
 * Fetches each selected album image at the requested type in the background and copies each
 * fetched file into a "shared_files" folder under the external cache. The absolute paths of those
 * copies go back to the UI thread, which turns them into URIs for a multi-item send chooser. A
 * failure stores m_exception and returns null, so an error dialog appears instead. Cancellation is
 * checked before each image and again after the work ends.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SnapFileProvider;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GetImagesSendAsyncTask extends CustomAsyncTask<Object, Void, List<String>> 
{
	private Activity		m_activity = null;
	private Bravazo		m_bravazo = null;
	private SnapAlbum		m_album = null;
	private List<SnapImage>	m_images = null;
	private String			m_type = null;
	private UserException 	m_exception = null;
	
    public GetImagesSendAsyncTask(Activity activity, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type)
    {
    	m_activity = activity;
    	m_bravazo = bravazo;
    	m_album = album;
    	m_images = images;
    	m_type = type;
    }
  
	@Override
	protected List<String> doInBackground(Object... args) {
	
		try {
			List<String> paths = new ArrayList<String>();
			for (SnapImage image : m_images)
			{
				String id = (String)image.get("id");
				String need = image.getURLForType(m_activity, m_type);
				// A cancelled task still returns the paths gathered so far, but onPostExecute
				// drops them.
				if (!isCancelled())
				{
					Object thumb = m_bravazo.getImage(m_activity.getBaseContext(), m_activity, this, null, (String)m_album.get("id"), id, image, need, -1, false);
	
					// Images for which getImage returns null are skipped, so the list can be
					// shorter than m_images.
					if (thumb != null)
					{
						String path = m_bravazo.getImageFileURL(m_activity, (String)m_album.get("id"), id, need, false);
						File outputDir = new File(m_activity.getExternalCacheDir(), "shared_files"); 
						outputDir.mkdirs();
						File source = new File(path);
						// The copy keeps the source file name, so two images with the same name
						// leave only the later copy.
						File target = new File(outputDir, source.getName());
						FileInputStream fis = new FileInputStream(source);
				        FileOutputStream fos = new FileOutputStream(target);
				        byte buf[] = new byte[8192];
				        int len = 0;
				        // Copies in 8192-byte blocks until read returns -1 at end of stream.
				        while ((len = fis.read(buf)) > 0) 
				        	fos.write(buf, 0, len);
				        fos.flush();
				        fos.close();
				        fis.close();
				
						paths.add(target.getAbsolutePath());
					}
				}
			}
			return paths;
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable e) {
			Log.e(Constants.LOG_TAG, "Exception happend:", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(List<String> paths) {
		((IProgress)m_activity).stopProgress();
		if (isCancelled())
			return;
		
		// An empty list, when no image was fetched, still opens the chooser.
		if (paths != null)
		{
			Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/jpeg");

			String fileAuthority = "com.bravazo." + Constants.LOG_TAG + ".fileprovider";
			ArrayList<Uri> files = new ArrayList<Uri>();
			for (String file : paths)
			{
				// Android 7.0 and later get content URIs from the provider; older versions get
				// plain file URIs.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
					files.add(SnapFileProvider.getUriForFile(m_activity, fileAuthority, new File(file)));
				else
					files.add(Uri.parse(Uri.fromFile(new File(file)).toString()));
			}
			// Lets the chosen app read the content URIs it receives.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
			String title = m_activity.getResources().getString(R.string.menu_send);
			m_activity.startActivity(Intent.createChooser(intent, title));
		}
		else if (m_exception != null)
			Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
	}

}
