/*
 * AsyncTask on GalleryBaseAsyncTask that forwards both of its phases to a CommonGetImageAsyncTask.
 * That helper is built in the constructor with this task, the view, album, image and type, plus -1
 * as its last argument.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;

public class GetImageAsyncTask extends GalleryBaseAsyncTask<Object, Void, Bitmap> 
{
	private CommonGetImageAsyncTask m_task = null;
	/**
	 * Leaves m_task null; both phases dereference it, so only the other constructor yields a task
	 * that can run.
	 */
	public GetImageAsyncTask()
	{
	}
    public GetImageAsyncTask(Activity activity, Bravazo bravazo, ImageView view, SnapAlbum album, SnapImage image, String type)
    {
    	m_task = new CommonGetImageAsyncTask(this, activity, bravazo, view, album, image, type, -1);
    }

    @Override
    protected Bitmap doInBackground(Object... dummy) 
    {
    	return m_task.doInBackground(dummy);
    }

    @Override
    protected void onPostExecute(Bitmap bmp) 
    {
    	m_task.onPostExecute(bmp);
    }
}
