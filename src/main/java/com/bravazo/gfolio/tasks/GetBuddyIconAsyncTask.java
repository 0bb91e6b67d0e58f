/*
 * Background task built on ThumbBaseAsyncTask that puts a user's icon into an ImageView with
 * rounded corners once it completes. onPostExecute leaves the view untouched after cancellation.
 * It logs m_exception when no bitmap arrived and only sets a bitmap that is non-null and not
 * recycled.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

public class GetBuddyIconAsyncTask extends ThumbBaseAsyncTask<Object, Void, Bitmap> 
{
	private Activity m_activity = null;
	private Bravazo m_bravazo = null;
	private ImageView m_view = null;
	private String m_userId = null;
	private UserException m_exception = null;
	private boolean m_contact = false;
    public GetBuddyIconAsyncTask(Activity activity, Bravazo bravazo, ImageView view, String userId, boolean contact)
    {
    	m_activity = activity;
    	m_bravazo = bravazo;
    	m_view = view;
    	m_userId = userId;
    	m_contact = contact;
    }

    @Override
    protected Bitmap doInBackground(Object... dummy) 
    {
    	return null;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) 
    {
    	// A cancelled task never touches the view.
    	if (isCancelled())
    		return;
    	
    	if (bmp == null && m_exception != null)
   		{
   			Log.e(Constants.LOG_TAG, "doPostExecute", m_exception);
   		}
    	else if (!isCancelled())
    	{
    		// A recycled bitmap has lost its pixels, so it is logged instead of being drawn.
    		if (bmp != null && !bmp.isRecycled())
    			m_view.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_activity, bmp));
    		else
    			Log.e(Constants.LOG_TAG, "doPostExecute is setting a null or recycled bitmap!!!");
    	}
    }
}
