/*
 * Loads the images of the gallery activity's current album in the background, filters them and
 * installs them in the gallery pager. doInBackground reuses a list passed in, or fetches one from
 * Bravazo, refreshing the album list first when asked. It then drops folder entries while shifting
 * the selected index, and removes images below the rating filter or outside the tag filter.
 * onPostExecute shows an error or a filter hint when nothing is left. Otherwise it may shuffle for
 * a random slideshow, sets the adapter and selection, handles slideshow captions and ends with
 * doLastConfig. The animation listener callbacks do nothing.
 */
package com.bravazo.gfolio.tasks;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.bravazo.gfolio.CastActivity;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.adapters.GalleryPagerAdapter;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;

public class StartGalleryAsyncTask extends AsyncTask<Object, Void, List<SnapImage>> implements Animation.AnimationListener {
	private GalleryActivity					m_activity			= null;
	private UserException					m_exception			= null;
	/**
	 * Images from an earlier run. When non-null they replace the fetch, and they mark a continuing
	 * slideshow, which is neither shuffled nor started as new.
	 */
	private List<SnapImage>				mLastImages			= null;
	private boolean							m_refresh			= false;
	private int             m_selection = 0;
	/**
	 * When true, the selection already counts only non-folder entries, so it is not shifted while
	 * folders are removed.
	 */
	boolean									m_adjusted				= false;
	boolean									m_slideshow				= false;
	boolean									m_slideshowRefresh				= false;


	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean adjusted, boolean slideshow) {
		this(activity, selection, refresh, adjusted, slideshow, false, null);
	}

	public StartGalleryAsyncTask(GalleryActivity activity, int selection, boolean refresh, boolean adjusted, boolean slideshow, boolean slideshowRefresh, List<SnapImage> lastImages) {
		Log.w(Constants.LOG_TAG, "Start gallery for " + selection);
		m_activity = activity;
		m_selection = selection;
		m_refresh = refresh;
		m_slideshow = slideshow;
		// A negative selection is clamped to 0 so the later index checks and setSelection get a
		// valid position.
		if (selection < 0) {
			m_selection = 0;
		}
		m_adjusted = adjusted;
		m_slideshowRefresh = slideshowRefresh;
		mLastImages = lastImages;
	}

	@Override
	protected List<SnapImage> doInBackground(Object... params) {
		List<SnapImage> images = null;
		String id = (String) m_activity.getAlbum().get("id");
		try {
			boolean contact = m_activity.getAlbum().isContact();
			boolean group = m_activity.getAlbum().isGroup();
			boolean search = m_activity.getAlbum().isSearch();
			images = mLastImages;
			if (images == null) {
				// Only plain albums refresh the album list and record the current time under
				// "lastRefreshed" plus the album id; contact, group and search albums skip this
				// step.
				if (m_refresh && !contact && !group && !search) {
					m_activity.getBravazo().getAlbums(m_activity, 0, true);
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext()).edit();
					editor.putLong("lastRefreshed" + m_activity.getAlbum().get("id"), System.currentTimeMillis());
					SDKHelper.commit(editor);
				}
				images = m_activity.getBravazo().getImages(m_activity, m_activity.getAlbum(), 0, m_refresh, m_activity.getAlbum().getURL(null));
			}
			if (images != null) {
				int selection = m_selection;
				int count = 0;
				List<SnapImage> newImages = new ArrayList<SnapImage>();
				for (SnapImage image : images) {
					if ("folder".equals(image.get("type"))) {
						// Each folder before the selected position moves the selection down by
						// one. Example: entries folder, image, folder, image with selection 3
						// become a two-image list, and the selection drops twice to 1, which is
						// the same image. No shift happens on a refresh or when the selection is
						// already adjusted.
						if (!m_refresh && count < selection && !m_adjusted) {
							m_selection--;
						}
					}
					else {
						newImages.add(image);
					}
					count++;
				}
				if (m_selection < 0) {
					m_selection = 0;
				}
				images = newImages;
			}
		}
		catch (UserException e) {
			Bravazo.log("", e);
			m_exception = e;
		}
		if (images != null) {
			// Copying gives the removals below a list of their own.
			images = new ArrayList<SnapImage>(images);
		}
		
		if(images == null || images.size() == 0) {
			Bravazo.log("StartGalleryAsyncTask List is empty!");
			return images;
		}
		
		int filter = m_activity.getRatingFilter();
		if (filter > 0 && images != null) {
			// The loop walks a copy so that removing from images does not disturb the iteration.
			// An image goes when its stored rating is below the filter; a filter of 0 or less
			// skips the step.
			ListIterator<SnapImage> iterator = new ArrayList<SnapImage>(images).listIterator();
			while (iterator.hasNext()) {
				SnapImage image = iterator.next();
				int rating = m_activity.getRating((String) image.get("id"));
				if (rating < filter) {
					images.remove(image);
				}
			}
		}
		String tags = m_activity.getTagFilter();
		if (tags.length() > 0 && images != null) {
			// The space-separated tag filter becomes the keys of a map used as a set.
			// GetImagesAsyncTask.matchFilter then decides, for each image's "tags" string, whether
			// it stays.
			Map<String, String> filterTags = new HashMap<String, String>();
			StringTokenizer st = new StringTokenizer(tags, " ");
			while (st.hasMoreElements()) {
				filterTags.put(st.nextToken(), null);
			}
			ListIterator<SnapImage> iterator = new ArrayList<SnapImage>(images).listIterator();
			while (iterator.hasNext()) {
				SnapImage image = iterator.next();
				if (GetImagesAsyncTask.matchFilter(filterTags, (String) image.get("tags")) == false) {
					images.remove(image);
				}
			}
		}
		if (images != null) {
			// An emptied list becomes null, which onPostExecute reads as "the filters removed
			// every image".
			if (images.size() == 0) {
				images = null;
			}
		}
		return images;
	}

	@Override
	protected void onPostExecute(List<SnapImage> images) {
		m_activity.stopProgress();
		// With no images and an error, a slideshow refresh quietly restores the last
		// configuration. Otherwise the error dialog shows the cause's localized message, falling
		// back to its message and then to toString.
		if (images == null && m_exception != null) {
			if (m_slideshowRefresh) {
				m_activity.doLastConfig();
			}
			else {
				String cause = null;
				if (m_exception.getCause() != null) {
					cause = m_exception.getCause().getLocalizedMessage();
					if (cause == null) {
						cause = m_exception.getCause().getMessage();
						if (cause == null) {
							cause = m_exception.getCause().toString();
						}
					}
				}
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText(), cause);
			}
			return;
		}
		else if (images == null) {
			Constants.showError(m_activity, R.string.error_norating, Constants.DURATION_ERROR);
			m_activity.showDialog(R.id.filter);
			return;
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity.getBaseContext());
		boolean isslideshowRandom = prefs.getBoolean("slideshowRandom", false);
		// Only a new slideshow with the random setting is shuffled; a continuing one keeps the
		// order of the images it was given.
		if(m_slideshow && mLastImages == null && isslideshowRandom) {
			Bravazo.log("Sam - shuffling slideshow in StartGalleryAsyncTask");
			Collections.shuffle(images);
		}
		
		m_activity.getGallery().setAdapter(new GalleryPagerAdapter(m_activity, images));
		// The stored selection is applied only when it still falls inside the filtered list.
		if (m_selection < images.size()) {
			m_activity.getGallery().setSelection(m_selection);
		}
		
		if(m_slideshow) {
			boolean isSlideshowCaptions = prefs.getBoolean("slideshowCaptions", false);
			if(isSlideshowCaptions) {
				SnapImage snapImage = (SnapImage)m_activity.getGallery().getSelectedItem();
				boolean isCaptionSet = m_activity.loadCaption(snapImage);
				if(isCaptionSet) {
					m_activity.getCaptionView().setVisibility(View.VISIBLE);
				}
				else {
					m_activity.getCaptionView().setVisibility(View.GONE);
				}
			}
			else {
				m_activity.getCaptionView().setVisibility(View.GONE);
			}
			// The first argument tells the activity whether the slideshow continues from earlier
			// images.
			m_activity.startSlideshow(mLastImages == null ? false : true, new ArrayList<Integer>());
		}
		m_activity.doLastConfig();		
		// When the first position is selected while casting, the activity is told through
		// castVideoStopped(0).
		if (m_selection == 0 && CastActivity.isCasting()) {
			m_activity.castVideoStopped(0);
		}
	}

	@Override
	public void onAnimationEnd(Animation arg0) {
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}

	@Override
	public void onAnimationStart(Animation arg0) {
	}
}
