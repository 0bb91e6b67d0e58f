// Stands in for esafirm ImagePicker (com.github.esafirm.android-image-picker, not served here): start() opens the
// system's picker for images (and videos if asked), several at once, and getImages reads the picked ones back
// as file paths. The system picker offers no camera, as showCamera(false) asks.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker
{
	public static final int RC_IMAGE_PICKER = 553;

	private static Context s_context;

	private final Activity m_activity;
	private boolean m_includeVideo = false;

	private ImagePicker(Activity activity)
	{
		m_activity = activity;
	}

	public static ImagePicker create(Activity activity)
	{
		s_context = activity.getApplicationContext();
		return new ImagePicker(activity);
	}

	public ImagePicker showCamera(boolean showCamera)
	{
		return this;
	}

	public ImagePicker includeVideo(boolean includeVideo)
	{
		m_includeVideo = includeVideo;
		return this;
	}

	public void start()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		if (m_includeVideo)
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "image/*", "video/*" });
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		m_activity.startActivityForResult(intent, RC_IMAGE_PICKER);
	}

	public static boolean shouldHandle(int requestCode, int resultCode, Intent data)
	{
		return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
	}

	public static List<Image> getImages(Intent data)
	{
		List<Uri> uris = new ArrayList<Uri>();
		ClipData clip = data.getClipData();
		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
				uris.add(clip.getItemAt(i).getUri());
		}
		else if (data.getData() != null)
			uris.add(data.getData());

		List<Image> images = new ArrayList<Image>();
		for (Uri uri : uris)
		{
			String path = null;
			if ("file".equals(uri.getScheme()))
				path = uri.getPath();
			else if (s_context != null)
			{
				Cursor cursor = s_context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
						path = cursor.getString(0);
					cursor.close();
				}
			}
			if (path != null)
				images.add(new Image(path));
		}
		return images;
	}
}
