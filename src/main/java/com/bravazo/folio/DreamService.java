/*
 * Runs a full-screen, non-interactive photo slideshow as a screensaver. When dreaming starts, a
 * worker thread collects the photos with loadImages and then calls showNext. showNext downloads
 * one photo to a cache file, decodes it at screen size and posts it to the main thread to fade in
 * over one second. It then queues itself again on the worker after the set interval. The photo
 * list and position are only used on the worker thread, and stopping clears both queues and quits
 * the worker.
 */
package com.bravazo.folio;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screensaver: the photos of the album chosen in DreamSettingsActivity (pref "slideshowLocation",
 * "/" for every album) full screen in turn, every "slideshowInterval" seconds, shuffled with "slideshowRandom".
 */
public class DreamService extends android.service.dreams.DreamService
{
	/**
	 * Main-thread handler: the ImageView is only touched from runnables posted here, because
	 * showNext runs on the worker thread.
	 */
	private Handler m_ui = new Handler(Looper.getMainLooper());
	private HandlerThread m_thread = null;
	private Handler m_worker = null;
	private Account m_account = null;
	/**
	 * Filled once by loadImages on the worker. m_position indexes it and wraps, so with 3 photos
	 * it goes 0, 1, 2, 0.
	 */
	private List<SnapImage> m_images = new ArrayList<SnapImage>();
	private int m_position = 0;

	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		setInteractive(false);
		setFullscreen(true);
		setContentView(R.layout.dream);
	}

	@Override
	public void onDreamingStarted()
	{
		super.onDreamingStarted();
		m_thread = new HandlerThread("DreamService");
		m_thread.start();
		m_worker = new Handler(m_thread.getLooper());
		m_worker.post(new Runnable()
		{
			public void run()
			{
				loadImages();
				showNext();
			}
		});
	}

	@Override
	public void onDreamingStopped()
	{
		if (m_thread != null)
		{
			m_worker.removeCallbacksAndMessages(null);
			m_thread.quit();
			m_thread = null;
		}
		m_ui.removeCallbacksAndMessages(null);
		super.onDreamingStopped();
	}

	private void loadImages()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try
		{
			m_account = Account.restore(this);
			Bravazo bravazo = Bravazo.getInstance(this, m_account);
			String location = prefs.getString("slideshowLocation", "/");
			List<SnapAlbum> albums = new ArrayList<SnapAlbum>();
			// "/" means every album from getAlbums; any other value is used directly as the id of
			// one folder.
			if ("/".equals(location))
			{
				Collections.addAll(albums, bravazo.getAlbums(this, 0, false));
			}
			else
			{
				SnapAlbum album = new SnapAlbum();
				album.put("id", location);
				album.put("type", "folder");
				albums.add(album);
			}
			for (SnapAlbum album : albums)
			{
				List<SnapImage> images = bravazo.getImages(this, album, 0, false, null);
				if (images == null)
					continue;
				for (SnapImage image : images)
				{
					if (!"folder".equals(image.get("type")) && !"video".equals(image.get("type")))
						m_images.add(image);
				}
			}
		}
		catch (Throwable t)
		{
			// A failure keeps whatever photos were added before it, and the shuffle below still
			// runs on them.
			Bravazo.log("DreamService could not load the photos", t);
		}
		if (prefs.getBoolean("slideshowRandom", false))
			Collections.shuffle(m_images);
	}

	private void showNext()
	{
		// With no photos nothing is rescheduled, so the screen stays on the empty layout.
		if (m_images.isEmpty())
			return;
		SnapImage image = m_images.get(m_position);
		m_position = (m_position + 1) % m_images.size();
		try
		{
			// One cache file is reused for every photo and deleted before each download.
			File file = new File(getCacheDir(), "dream.jpg");
			file.delete();
			Bravazo.downloadBitmap(this, null, m_account, file, image, false, false);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// Decoded down to the screen size to bound the bitmap's memory.
			final Bitmap bitmap = HttpHelpers.loadDownsampledBitmap(file, 0, metrics.widthPixels, metrics.heightPixels, true);
			m_ui.post(new Runnable()
			{
				public void run()
				{
					ImageView view = (ImageView)findViewById(R.id.image);
					view.setImageBitmap(bitmap);
					view.setAlpha(0f);
					view.animate().alpha(1f).setDuration(1000);
				}
			});
		}
		catch (Throwable t)
		{
			Bravazo.log("DreamService could not show " + image.get("id"), t);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds seconds as a string, so the default "3" gives 3000 ms. The delay
		// starts after the download, so photos change every interval plus download time.
		int interval = Integer.valueOf(prefs.getString("slideshowInterval", "3")) * 1000;
		m_worker.postDelayed(new Runnable()
		{
			public void run()
			{
				showNext();
			}
		}, interval);
	}
}
