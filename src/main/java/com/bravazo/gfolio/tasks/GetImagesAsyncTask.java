/*
 * Loads the current album's images on a background thread and applies the activity's rating and
 * tag filters before showing them. doInBackground can refresh the album list first, then fetch the
 * images. When on Wi-Fi with more than 15 images, it queues them for prefetch. Failures are stored
 * in m_exception for onPostExecute. onPostExecute reads that exception and the result to choose
 * one of three outcomes: reset the filter and reopen its dialog, show an error that closes the
 * activity, or fill or update the grid.
 */
package com.bravazo.gfolio.tasks;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.Prefetcher;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.adapters.ListItemAdapter;
import com.bravazo.gfolio.adapters.ThumbnailListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class GetImagesAsyncTask extends AsyncTask<Object, Void, List<SnapImage>>
{
	private ThumbnailActivity m_activity = null;
	/**
	 * When true, images are reloaded rather than served as cached, and ordinary albums also
	 * refresh the album list first.
	 */
	private boolean          m_refresh = false;
	/**
	 * Written on the background thread and read in onPostExecute, where it tells a real failure
	 * apart from a filter that emptied the list.
	 */
	private UserException    m_exception = null;
	/**
	 * When true and the grid already has an adapter, the adapter's data is replaced in place
	 * instead of calling populate.
	 */
	private boolean          m_invalidate = false;
	private String			 m_deferredTitle = null;

	public GetImagesAsyncTask(ThumbnailActivity activity, boolean force, boolean invalidate)
	{
		m_activity = activity;
		m_refresh = force;
		m_invalidate = invalidate;
	}
	
	@Override
	protected List<SnapImage> doInBackground(Object... arg0) {
	
		List<SnapImage> images = null;
		try {
			SnapAlbum a = m_activity.getSmugAlbum();
			boolean contact = a.isContact();
			boolean group = a.isGroup();
			boolean search = a.isSearch();
			
			// Contact, group and search albums skip the album-list refresh; only plain albums
			// trigger it.
			if (m_refresh && !contact && !group && !search)
				m_activity.getBravazo().getAlbums(m_activity, 0, true);
			images = m_activity.getBravazo().getImages(m_activity, a, 0, m_refresh, a.getURL(null));
			// Prefetch starts only on Wi-Fi and above 15 images: 16 images qualify, 15 do not.
			if (SDKHelper.isWIFI(m_activity) && images != null && images.size() > 15)
				Prefetcher.enqueue(m_activity, m_activity.getBravazo(), a, images, "album", 0, -1);
		} catch (UserException e) {
			m_exception = e;
		} catch (Throwable e) {
			Log.e(Constants.LOG_TAG, "Exception happend during getAlbumsAsyncTask", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		// Copied so the removals below change a private list, not the one getImages returned.
		if (images != null)
			images = new ArrayList<SnapImage>(images);
		// An empty fetch is returned as an empty list, not null, so onPostExecute populates an
		// empty grid instead of reporting a filter problem.
		if (images == null || images.size() == 0)
			return images;

		// drop images rated below the active rating filter
		int ratingFilter = m_activity.getRatingFilter();
		if (ratingFilter > 0 && images != null)
		{
			// Iterates over a copy because removing from the list being iterated would throw
			// ConcurrentModificationException.
			for (SnapImage image : new ArrayList<SnapImage>(images))
			{
				// With filter 3, an image rated 2 is removed and one rated 3 is kept.
				if (m_activity.getRating((String)image.get("id")) < ratingFilter)
					images.remove(image);
			}
		}

		// keep only images carrying at least one of the filter tags
		String tagFilter = m_activity.getTagFilter();
		if (tagFilter.length() > 0 && images != null)
		{
			Map<String, String> filtermap = new HashMap<String, String>();
			// Filter tags are split on spaces and stored as map keys; the map is used only as a
			// set, so values stay null.
			StringTokenizer st = new StringTokenizer(tagFilter, " ");
			while (st.hasMoreElements())
				filtermap.put(st.nextToken(), null);
			for (SnapImage image : new ArrayList<SnapImage>(images))
			{
				if (!matchFilter(filtermap, (String)image.get("tags")))
					images.remove(image);
			}
		}

		// nothing left after filtering is reported as null
		if (images != null && images.size() == 0)
			return null;
		return images;
	}
	
	@Override
	protected void onPostExecute(final List<SnapImage> images) {
		m_activity.stopProgress();
		// A null result with no exception means filtering removed every image, or the fetch
		// returned nothing.
		if (images == null && m_exception == null)
		{
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.resetRatingFilter();
			try {
				m_activity.showDialog(R.id.filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if (images != null || m_exception != null)
		{
			// Only reached with an exception and no images; dismissing the dialog closes the
			// activity.
			if (images == null)
			{
				String cause = null;
				if (m_exception.getCause() != null)
					cause = m_exception.getCause().getLocalizedMessage();
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						m_activity.finish();
					}
					
				}, cause);
				return;
			}
			if (m_deferredTitle != null)
				m_activity.setTitle(m_deferredTitle);
			// Falls back to a full populate whenever there is no grid or adapter to update.
			if (!m_invalidate || m_activity.getGridView() == null || m_activity.getGridView().getAdapter() == null)
				m_activity.populate(images);
			else {
				// ListItemAdapter takes an array, while the thumbnail adapter takes the List
				// directly.
				if (m_activity.getGridView().getAdapter() instanceof ListItemAdapter) {
					SnapImage[] simages = new SnapImage[images.size()];
					images.toArray(simages);
					((ListItemAdapter)m_activity.getGridView().getAdapter()).setImages(simages);
					((ListItemAdapter)m_activity.getGridView().getAdapter()).notifyDataSetChanged();
				} else {
					((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).setImages(images);
					((ThumbnailListAdapter)m_activity.getGridView().getAdapter()).notifyDataSetChanged();
				}
			}
		}
	}
	
    /**
     * Splits the image's tags on spaces and commas, trims each one, and returns true on the first
     * that is a filter key. For example, filter "cat dog" and tags "beach, dog" match on "dog".
     */
    public static boolean matchFilter(Map<String, String> filtermap, String str)
    {
    	StringTokenizer st = new StringTokenizer(str, " ,");
    	while (st.hasMoreElements())
    	{
    		String tag = st.nextToken();
    		if (tag != null)
    			tag = tag.trim();
    		if (filtermap.containsKey(tag))
    			return true;
    	}
    	return false;
    }

}
