package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.List;

/**
 * Loads an album's cover thumbnail into m_view, falling back to the folder icon. The chosen name
 * is kept in the session under id+"RANDOM".
 */
public class GetAlbumImageAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap>
{
	private Activity					m_activity	= null;
	private Bravazo					m_bravazo	= null;
	private ImageView					m_view 		= null;
	private SnapAlbum 					m_album 	= null;
	private UserException				m_exception	= null;
	
	public GetAlbumImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album) 
	{
		m_activity = activity;
		m_bravazo = bravazo;
		m_album = album;
		m_view = view;
		if (m_view != null)
		{
			m_view.setImageBitmap(null);
			// placeholder shade picked from the view's hash until the image is loaded
			switch (m_view.hashCode()%5)
			{
			case 0:
				m_view.setImageDrawable(new ColorDrawable(0xff363636));
				break;
			case 1:
				m_view.setImageDrawable(new ColorDrawable(0xff1c1c1c));
				break;
			case 2:
				m_view.setImageDrawable(new ColorDrawable(0));
				break;
			case 3:
				m_view.setImageDrawable(new ColorDrawable(0xff0d0d0d));
				break;
			case 4:
				m_view.setImageDrawable(new ColorDrawable(0xff0a0a0a));
				break;
			}
		}
	}

	protected Bitmap doInBackground(Object... argument) 
	{
		try
		{
			try
			{
				PreferenceManager.getDefaultSharedPreferences(m_activity);
				String id = (String)m_album.get("id");
				String filename = SDKHelper.getSessionString(m_activity, id+"RANDOM");
				// With fotoFolio the album id itself is the cache key and no file is decoded.
				// Otherwise a random thumbnail file is picked.
				if (filename == null && !Constants.fotoFolio)
					filename = m_bravazo.getRandomThumbnailFilename(m_activity, id);
				else if (filename == null && Constants.fotoFolio)
					filename = id;
				if (filename != null)
				{
					Bitmap bitmap = m_bravazo.checkAlbumCache(filename);
					if (bitmap == null && !Constants.fotoFolio)
						bitmap = BitmapFactory.decodeFile(filename);
					if (bitmap != null)
					{
						SDKHelper.setSessionString(m_activity, id+"RANDOM", filename);
						m_bravazo.putAlbumCache(filename, bitmap);
						return bitmap;
					}
					else
						SDKHelper.setSessionString(m_activity, id+"RANDOM", null);
				}
				// With fotoFolio the scan takes the image matching coverPhoto, or the first image
				// when none is set. Otherwise it takes the first non-folder entry.
				List<SnapImage> images = m_bravazo.getImages(m_activity, m_album, 0, false, (String)m_album.get("path"), true);
				if (images.size() > 0)
				{
					for (SnapImage image : images)
					{
						boolean ok = true;
						if (Constants.fotoFolio)
						{
							String id2 = (String)m_album.get("coverPhoto");
							ok = id2 == null || image.get("id").equals(id2);
						}
						else
							ok = !("folder".equals(image.get("type")));
						if (ok)
						{
							// The other task's work runs directly on this thread, not as a
							// separate task. Its result is cached under the album id.
							Bitmap bitmap = (new GetImageAsyncTask(m_activity, m_bravazo, m_view, m_album, image, "album")).doInBackground(argument);
							SDKHelper.setSessionString(m_activity, id+"RANDOM", id);
							m_bravazo.putAlbumCache(id, bitmap);
							return bitmap;
						}
					}
				}
				// The last fotoFolio fallback is any local thumbnail file.
				if (Constants.fotoFolio)
				{
					filename = m_bravazo.getRandomThumbnailFilename(m_activity, id);
					if (filename != null)
					{
						Bitmap bitmap = m_bravazo.checkAlbumCache(filename);
						if (bitmap == null)
							bitmap = BitmapFactory.decodeFile(filename);
						if (bitmap != null)
						{
							SDKHelper.setSessionString(m_activity, id+"RANDOM", filename);
							m_bravazo.putAlbumCache(filename, bitmap);
							return bitmap;
						}
					}
				}
			}
			catch (OutOfMemoryError e)
			{
				// Running out of memory yields null, which shows the folder icon.
				Bravazo.log("Morgan - OOM");
				e.printStackTrace();
			}
		}
        catch (Throwable e)
        {
			Bravazo.log("Morgan - Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
        }
		return null;
	}

	@Override
	protected void onPostExecute(Bitmap result) 
	{
    	try
    	{
    		if (isCancelled())
    			return;
    		if (!isCancelled())
    		{
    			if (result != null && !result.isRecycled())
    			{
    				Bitmap rounded = Bravazo.getRoundedCornerBitmap(m_activity, result);
    				m_view.setImageBitmap(rounded);
    			}
    			else
    			{
    				// "FOLDER" is stored so that later loads find a remembered name instead of
    				// null.
    				m_view.setImageResource(R.drawable.folder);
    				SDKHelper.setSessionString(m_activity, (String)m_album.get("id")+"RANDOM", "FOLDER");
    			}
    		}
    	}
    	catch (Throwable e)
    	{
			Bravazo.log("", e);
    	}
	}
}
