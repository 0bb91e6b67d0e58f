/*
 * Adapts GalleryListAdapter to a ViewPager. Pages come from the list adapter's getView and are
 * registered with the activity's gallery by position. destroyItem unregisters each page and clears
 * its tag, while setPrimaryItem keeps the page currently shown.
 */
package com.bravazo.gfolio.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.data.SnapImage;

import java.util.List;

public class GalleryPagerAdapter extends PagerAdapter {
	GalleryActivity mParent = null;
	GalleryListAdapter mListAdapter = null;
	View mCurrentView = null;
	
	public GalleryPagerAdapter(GalleryActivity activity, List<SnapImage> medias) {
		this.mParent = activity;
		// Always uses the album-bound constructor.
		mListAdapter = new GalleryListAdapter(activity, medias);
	}

	public void setParent(GalleryActivity parent) {
		mParent = parent;
		// Keeps both holders of the activity in step after it changes.
		mListAdapter.setParent(parent);
	}
	@Override
	public int getCount() {
		return mListAdapter.getCount();
	}

    @Override
    public Object instantiateItem(ViewGroup viewPager, int position) {
    	// A null convertView means each page is built fresh. The view itself is returned as the
    	// key that isViewFromObject compares by identity.
    	View imageLayout = mListAdapter.getView(position, null, viewPager);
        viewPager.addView(imageLayout);
        mParent.getGallery().setViewForPosition(imageLayout, position);
        return imageLayout;
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		// The view is unregistered before removal, and clearing the tag drops its ViewHolder.
		mParent.getGallery().setViewForPosition(null, position);
		container.removeView((View)view);
		((View) view).setTag(null);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	public GalleryListAdapter getListAdapter() {
		return mListAdapter;
	}

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Remains null until the ViewPager first reports a primary item.
        mCurrentView = (View)object;
    }

    public View getCurrentView() {
    	return mCurrentView;
    }
    
}
