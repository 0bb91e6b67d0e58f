/*
 * One prefetch job for a single image, queued by Prefetcher and ordered by its priority. If the
 * thumbnail file already exists on disk, an "album" job decodes it into the image cache when the
 * cache has room. Otherwise the job downloads the image through Bravazo.getImage and, for the
 * "album" type, stores the bitmap in the cache. Cancellation is a flag checked before each stage,
 * and any Throwable is logged.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.ImageCache;
import com.bravazo.gfolio.tasks.ICancelTask;

import java.io.File;

public class PrefetchRunnable implements Runnable, ICancelTask 
	{
	Activity m_context = null;
	Bravazo m_bravazo = null;
	SnapAlbum m_album = null;
	SnapImage m_image = null;
	String m_type = "album";
	/**
	 * Position used to order the queue; a lower value runs first.
	 */
	int m_priority = 0;
	int m_size = 0;
	boolean m_cancelled = false;
	
	public PrefetchRunnable(Activity context, Bravazo bravazo, SnapAlbum album, SnapImage image, String type, int position, int size)
		{
		m_context = context;
		m_bravazo = bravazo;
		m_album = album;
		m_image = image;
		m_type = type;
		m_priority = position;
		m_size = size;
		}

	@Override
	public void run() 
		{
		try
			{
			if (isCancelled())
				return;
			
			String albumId = (String)m_album.get("id");
			String imageId = (String)m_image.get("id");
			// Only a ".jpg" suffix is removed before "-Ti.jpg" is added: "abc.jpg" becomes
			// "abc-Ti.jpg", while "abc.png" becomes "abc.png-Ti.jpg".
			String filename = imageId.endsWith(".jpg")?imageId.substring(0, imageId.lastIndexOf('.')):imageId;
			filename = filename+"-Ti.jpg";
			String datadirectory = SDKHelper.getDataDirectoryProperty(m_context);
			File basedir = new File(datadirectory+SDKHelper.getStorageLocation(m_context)+"."+albumId+"/."+imageId+"/");
			// With NEW_DIRECTORIES the file lives directly in the storage location rather than in
			// the per-album, per-image hidden folder.
			File dir = (Constants.NEW_DIRECTORIES?new File(datadirectory+SDKHelper.getStorageLocation(m_context)):basedir);
			File cachefile = new File(dir, filename);
			Bitmap bitmap = null;
			
			if (cachefile.exists() && !isCancelled())
				{
				// For other types an existing file needs no work at all.
				if ("album".equals(m_type))
					{
	            	ImageCache cache = m_bravazo.getImageCache();
		            if (cache.hasRoomForPrefetch())
		            	{
					    cache.decodeFile(cachefile.getAbsolutePath());
		            	}
					}
				}
			else
				{
				if (!isCancelled())
					{
					String url = m_image.getURLForType(m_context, m_type);
					bitmap = m_bravazo.getImage(m_context, m_context, null, null, albumId, imageId, m_image, url, m_size, true);
		        	ImageCache cache = m_bravazo.getImageCache();
			        
			        if (bitmap  != null && cache.hasRoomForPrefetch() && "album".equals(m_type))
			        	{
		        		// Cache key is the file path with "false" appended.
		        		cache.put(cachefile.getAbsolutePath()+"false", bitmap);
			        	}
					}
				}
			}
	    catch (Throwable e)
			{
			Bravazo.log("", e);
			}
		}
	
	public int getPriority() 
		{
		return m_priority;
		}

	@Override
	public boolean isCancelled() 
		{
		return m_cancelled;
		}

	@Override
	public boolean cancel(boolean cancelled) 
		{
		// Only sets the flag; a download already under way finishes, and only the later checks in
		// run see the change.
		m_cancelled = cancelled;
		return true;
		}

	@Override
	public void execute() 
		{
		// Runs the job on the caller's thread, not on the pool.
		run();
		}

	}
