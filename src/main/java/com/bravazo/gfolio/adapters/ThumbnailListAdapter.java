/*
 * Image adapter that shows fixed square thumbnails on top of SharedImageAdapter. The type of the
 * parent activity decides which layout params are used and which activity supplies ratings.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bravazo.gfolio.GalleryActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.List;

public class ThumbnailListAdapter extends SharedImageAdapter
{
	private Activity m_parent = null;
	private int m_size = 180;

    public ThumbnailListAdapter(Activity parent, Bravazo bravaZo, SnapAlbum album, List<SnapImage> images, int size) {
        super(parent, bravaZo, album, images, "album");
        m_parent = parent;
		m_size = size;
	}
	
	public int getSize()
	{
		return m_size;
	}

	@Override
	public ViewGroup.LayoutParams getLayoutParams()
	{
		// The params class has to match the host widget: Gallery.LayoutParams under
		// GalleryActivity, and AbsListView.LayoutParams otherwise. Both are m_size pixels square.
		if (m_parent instanceof GalleryActivity)
			return new Gallery.LayoutParams(m_size, m_size);
		else
			return new AbsListView.LayoutParams(m_size, m_size);
	}

	@Override
	public void buildImageView(View view)
	{
        ImageView iv = (ImageView)view;
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	@Override
	public int getRating(String id)
	{
		// Any parent that is not a ThumbnailActivity is cast to GalleryActivity, so the parent
		// must be one of these two types.
		if (m_parent instanceof ThumbnailActivity)
			return ((ThumbnailActivity)m_parent).getRating(id);
		else
			return ((GalleryActivity)m_parent).getRating(id);
	}

	@Override
	public View addVideoControl(SnapImage imageInfo)
	{
		// A 48-unit icon is scaled by display density and centered over the thumbnail with
		// Gravity.CENTER.
		int s = SDKHelper.scaleToDPI(m_parent, 48);
		ImageView iv = new ImageView(m_parent);
		iv.setAdjustViewBounds(true);
		iv.setMaxHeight(s);
		iv.setMaxWidth(s);
		iv.setLayoutParams(new FrameLayout.LayoutParams(s, s, Gravity.CENTER));
		iv.setImageResource(R.drawable.ic_play_circle);
		return iv;
	}
}
