/*
 * Shows UploadData entries as square Gallery thumbnails, loading each bitmap on demand from the
 * entry's URI. Loaded bitmaps are cached per URI behind soft references. Video URIs get a frame
 * with the video icon drawn on it, or the icon alone if no frame loads. Media-store image URIs are
 * loaded resized by id, and all other URIs are read through a file descriptor. A failed load
 * leaves the view without an image.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.UploadData;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;

public class UploadDataListAdapter extends BaseAdapter
{
	private Activity m_parent = null;
	private List<UploadData> m_data = null;
	/**
	 * Resource id read from index 0 of the mygallery styleable; 0 means it was not set.
	 */
	private int m_galleryItemBackground = 0;

	/**
	 * The garbage collector may clear these soft references, and a cleared entry is simply
	 * reloaded on the next getView.
	 */
	private HashMap<Uri, SoftReference<Bitmap>>m_bitmaps = new HashMap<Uri, SoftReference<Bitmap>>();

	public UploadDataListAdapter(Activity parent, List<UploadData> data)
    {
		m_parent = parent;
		m_data = data;
		TypedArray a = parent.obtainStyledAttributes(R.styleable.mygallery);
        m_galleryItemBackground = a.getResourceId(0, 0);
        a.recycle();
    }

    public int getCount() 
    {
    	return m_data.size();
    }

    public Object getItem(int position) 
    {
    	return m_data.get(position);
    }

    public long getItemId(int position)
    {
        // Ids are the data object's hash code, so they are not guaranteed to be unique.
        return m_data.get(position).hashCode();
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	UploadData ud = m_data.get(position);
		View view = convertView;
        // A recycled view is cast to ImageView, which works because this adapter only ever creates
        // ImageViews.
        if (view == null)
        	view = new ImageView(m_parent);

        Uri uri = Uri.parse(ud.m_url);
        ImageView iv = (ImageView)view;

		SoftReference<Bitmap> sb = m_bitmaps.get(uri);
        Bitmap bitmap = null;
        
        if (sb != null)
        	bitmap = sb.get();
        
        // thumbnail size scaled to the screen density
        WindowManager wm = (WindowManager)m_parent.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Converts 100 density-independent units to pixels: 160 dpi gives 100, 240 dpi gives 150,
        // and 320 dpi gives 200.
        int s = (int)(100.0f * ((float)metrics.densityDpi/(float)160));
        
        try
        {
	        if (bitmap == null)
	        {
	        	try
	        	{
	        	// The last path segment is parsed as a numeric id. A non-numeric segment throws,
	        	// the catch below takes it, and the view ends up empty.
	        	if (uri.toString().indexOf("/video/media/") != -1)
	        	{        			
        			bitmap = UploadPreparingListAdapter.loadVideoBitmap(m_parent.getContentResolver(), Long.valueOf(uri.getLastPathSegment()));
        			if (bitmap != null)
        			{
	        			{// draw the video frame with the video icon overlaid in its center
	        				Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	        				Canvas canvas = new Canvas(result);
	
								Bitmap b = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
							// The 36-pixel icon is placed at the same offset on both axes. For a
							// frame 96 wide, left is 30 and the icon covers 30..66.
							int left = (bitmap.getWidth() / 2) - 18;
							canvas.drawBitmap(bitmap, 0, 0, null);
							canvas.drawBitmap(b, null, new Rect(left, left, left + 36, left + 36), new Paint());
	                        bitmap = result;
	        			}
        			}
        			else
        			{
						bitmap = BitmapFactory.decodeResource(m_parent.getResources(), R.drawable.ic_video);
        			}
	        	}
	        	else if (uri.toString().startsWith("content:/") && uri.toString().contains("images/media"))
	        	{
    				bitmap = UploadPreparingListAdapter.loadResizedBitmap(m_parent.getContentResolver(), Long.valueOf(uri.getLastPathSegment()), s, s, false);
				}
				else
				{
					String path = SDKHelper.getRealPathFromURI(m_parent, uri);
					// The descriptor is closed in finally, even when decoding throws.
					ParcelFileDescriptor fd = m_parent.getContentResolver().openFileDescriptor(uri, "r");
					try
					{
						bitmap = UploadPreparingListAdapter.loadResizedBitmap(fd.getFileDescriptor(), s, s, false, path);
					}
					finally
					{
						fd.close();
					}
				}
	        	}
	        	catch (Throwable e)
	        	{
	        		e.printStackTrace();
	        	}

	            // Only non-null results are cached, so a failed load is tried again the next time
	            // the view is shown.
	            if (bitmap != null)
	            {
					m_bitmaps.put(uri, new SoftReference<Bitmap>(bitmap));
					   iv.setImageBitmap(bitmap);
				}
	            else
	            	iv.setImageBitmap(null);
	        
	        }
	        else
	        {
		        iv.setImageBitmap(bitmap);
			}
        }
        catch (OutOfMemoryError e)
        {
        	e.printStackTrace();
        }

        // Layout and styling are applied on every call, cached or not. The later
        // setBackgroundColor call replaces the background set from the resource.
        iv.setLayoutParams(new Gallery.LayoutParams(s, s));    		
		iv.setBackgroundResource(m_galleryItemBackground);
		iv.setBackgroundColor(Color.BLACK);
		iv.setFadingEdgeLength(0);
		iv.setPadding(0, 0, 0, 0);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

		return iv;
    }
}
