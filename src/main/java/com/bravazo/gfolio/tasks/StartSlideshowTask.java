/*
 * Walks a list of albums in the background, descending into folder entries, to collect every album
 * that directly holds at least one image for a multi-album slideshow. Each such album gets
 * "sphotos" and "sfolders" counts and is appended to m_slideshowAlbums. onPostExecute stores the
 * found and original albums through GalleryActivity.storeSlideshowAlbums. Then, unless in dream
 * mode, it either replaces the gallery adapter in place on a refresh or launches GalleryActivity
 * with the "slideshow" album. The static m_active flag is cleared under mActiveLock when
 * doInBackground ends, whether or not it failed.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.adapters.SlideshowGalleryPagerAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StartSlideshowTask extends AsyncTask<Object, Void, Object> {
	private Context							m_activity			= null;
	private Bravazo							m_bravazo			= null;
	private List<SnapAlbum>				m_albums			= null;
	private List<SnapAlbum>				m_slideshowAlbums	= new ArrayList<SnapAlbum>();
	private boolean							m_refresh			= false;
	private Throwable						mException			= null;

	/**
	 * Positions handed to SlideshowGalleryPagerAdapter when the gallery is rebuilt on a refresh.
	 */
	private List<Integer>					mLastPositions		= null;
	
	public static boolean						m_active			= false;
	public static Object						mActiveLock			= new Object();
	
	/**
	 * In dream mode the albums are stored, but no gallery is updated or started.
	 */
	private boolean mDream = false;

	public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums, boolean refresh, List<Integer> lastPositions) {
		this(activity, bravazo, albums);
		m_refresh = refresh;
		mLastPositions = lastPositions;
	}

	public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums, boolean refresh, boolean dream) {
		this(activity, bravazo, albums, refresh, (List<Integer>)null);
		mDream = dream;
	}

	public StartSlideshowTask(Context activity, Bravazo bravazo, List<SnapAlbum> albums) {
		m_activity = activity;
		m_bravazo = bravazo;
		m_albums = albums;
	}
	
	@Override
	public Object doInBackground(Object... params) {
		try {
			long start = System.currentTimeMillis();
			for (SnapAlbum album : m_albums) {
				inspectAlbum(album);
			}
			long end = System.currentTimeMillis();
			if (m_refresh) {
				Bravazo.log("Sam - time to do background slideshow refresh: " + (end - start));
			}

		}
		catch (Throwable e) {
			Bravazo.log("", e);			
		}
		finally {
			synchronized(mActiveLock) {
				m_active = false;
			}
		}
		return null;
	}

	private void inspectAlbum(SnapAlbum album) {
		try {
			// Folder entries become SnapAlbum objects and are inspected recursively. A parent is
			// added after its loop, so nested albums precede it. Example: an album with two images
			// and a folder of three adds the folder first with sphotos 3, then the parent with
			// sphotos 2 and sfolders 1.
			List<SnapImage> images = m_bravazo.getImages(m_activity, album, 0, m_refresh, null, m_refresh);
			if (images != null) {
				int count = 0;
				int folders = 0;
				Iterator<SnapImage> iterator = images.iterator();
				while (iterator.hasNext()) {
					SnapImage image = iterator.next();
					if ("folder".equals(image.get("type"))) {
						folders++;
						SnapAlbum subalbum = new SnapAlbum();
						subalbum.put("id", image.get("id"));
						subalbum.put("type", image.get("type"));
						subalbum.put("title", image.get("description"));
						inspectAlbum(subalbum);
					}
					else {
						count++;
					}
				}
				// An album holding only folders is not added itself, though its subalbums may be.
				if (count > 0) {
					album.put("sphotos", count);
					album.put("sfolders", folders);
					m_slideshowAlbums.add(album);
				}
			}
		}
		catch (Throwable e) {
			// A failure in one album is recorded and logged while the other albums are still
			// inspected; any recorded failure makes onPostExecute skip storing and only call
			// doLastConfig.
			mException = e;
			Bravazo.log("", e);
		}
	}

	@Override
	public void onPostExecute(Object list) {
		// The progress indicator is stopped only for non-refresh runs.
		if (!m_refresh && m_activity instanceof IProgress) {
			((IProgress) m_activity).stopProgress();
		}
		if (mException != null) {
			if (m_activity instanceof GalleryActivity) {
				((GalleryActivity) m_activity).doLastConfig();
			}
		}
		else {
			SnapAlbum[] albums = new SnapAlbum[m_slideshowAlbums.size()];
			m_slideshowAlbums.toArray(albums);
			// Without an original album list, an empty array is stored as the originals.
			SnapAlbum[] origAlbums = new SnapAlbum[0];
			if (m_albums != null) {
				origAlbums = new SnapAlbum[m_albums.size()];
				m_albums.toArray(origAlbums);
			}
			GalleryActivity.storeSlideshowAlbums(m_activity, albums, origAlbums);
			if (!mDream) {
				if (m_refresh) {
					try {
						if (m_activity instanceof GalleryActivity) {
							// The current position is restored after the adapter swap, but only if
							// it is still within the new adapter's count.
							int selection = ((GalleryActivity) m_activity).getGallery().getSelectedItemPosition();
							((GalleryActivity) m_activity).getGallery().setAdapter(new SlideshowGalleryPagerAdapter((GalleryActivity) m_activity, albums, mLastPositions));
							((GalleryActivity) m_activity).getGallery().getAdapter().notifyDataSetChanged();
							if (selection < ((GalleryActivity) m_activity).getGallery().getAdapter().getCount()) {
								((GalleryActivity) m_activity).getGallery().setSelection(selection);
							}
						}
					}
					catch (Throwable e) {
						Bravazo.log("", e);
					}
				}
				else {
					SnapAlbum album = new SnapAlbum();
					album.put("id", "slideshow");
					Intent intent = new Intent();
					intent.setClass(m_activity, GalleryActivity.class);
					intent.putExtra("album", album);
					intent.putExtra("selection", 0);
					intent.putExtra("multiSlideshow", true);
					// From an Activity, GalleryActivity starts for a result with request code 202;
					// any other context needs FLAG_ACTIVITY_NEW_TASK to start it.
					if (m_activity instanceof Activity) {
						((Activity) m_activity).startActivityForResult(intent, 202);
					}
					else {
						if (!mDream) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							m_activity.startActivity(intent);
						}
					}
				}
			}
		}
	}
}
