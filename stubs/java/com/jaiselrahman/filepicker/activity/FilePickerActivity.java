// Stands in for jaiselrahman FilePicker's FilePickerActivity (com.github.jaiselrahman:FilePicker, not served here):
// lists the device's files from MediaStore as the Configurations in the extra CONFIGS ask (audio, images, videos,
// other files by suffix; no empty or hidden files), starts with the given files chosen, and on OK returns the
// chosen ones as MediaFiles in the extra MEDIA_FILES.
package com.jaiselrahman.filepicker.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.jaiselrahman.filepicker.config.Configurations;
import com.jaiselrahman.filepicker.model.MediaFile;

import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends Activity
{
	public static final String CONFIGS = "CONFIGS";
	public static final String MEDIA_FILES = "MEDIA_FILES";

	private static final String[] PROJECTION = {
		MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE,
		MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE,
		MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT,
		MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME };

	private Configurations m_configs;
	private final ArrayList<MediaFile> m_files = new ArrayList<MediaFile>();
	private ListView m_listView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_configs = getIntent().getParcelableExtra(CONFIGS);
		if (m_configs == null)
			m_configs = new Configurations.Builder().build();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		m_listView = new ListView(this);
		m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				int max = m_configs.getMaxSelection();
				if (max > 0 && m_listView.isItemChecked(position) && m_listView.getCheckedItemCount() > max)
					m_listView.setItemChecked(position, false);
			}
		});
		layout.addView(m_listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button done = new Button(this);
		done.setText(android.R.string.ok);
		done.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ArrayList<MediaFile> chosen = new ArrayList<MediaFile>();
				SparseBooleanArray checked = m_listView.getCheckedItemPositions();
				for (int i = 0; i < m_files.size(); i++)
				{
					if (checked.get(i))
						chosen.add(m_files.get(i));
				}
				Intent data = new Intent();
				data.putParcelableArrayListExtra(MEDIA_FILES, chosen);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		layout.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		if (m_configs.isCheckPermission() && Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
		else
			loadFiles();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			loadFiles();
		else
			finish();
	}

	private void loadFiles()
	{
		List<String> kinds = new ArrayList<String>();
		List<String> args = new ArrayList<String>();
		if (m_configs.isShowAudios())
			kinds.add(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
		if (m_configs.isShowImages())
			kinds.add(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		if (m_configs.isShowVideos())
			kinds.add(MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		if (m_configs.isShowFiles())
		{
			for (String suffix : m_configs.getSuffixes())
			{
				kinds.add(MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?");
				args.add("%." + suffix);
			}
		}
		m_files.clear();
		if (!kinds.isEmpty())
		{
			StringBuilder selection = new StringBuilder("(");
			for (int i = 0; i < kinds.size(); i++)
				selection.append(i == 0 ? "" : " OR ").append(kinds.get(i));
			selection.append(")");
			if (m_configs.isSkipZeroSizeFiles())
				selection.append(" AND ").append(MediaStore.Files.FileColumns.SIZE).append(">0");
			if (m_configs.isIgnoreHiddenFile())
				selection.append(" AND ").append(MediaStore.Files.FileColumns.DISPLAY_NAME).append(" NOT LIKE '.%'");

			Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), PROJECTION,
					selection.toString(), args.toArray(new String[0]), MediaStore.Files.FileColumns.DISPLAY_NAME);
			if (cursor != null)
			{
				while (cursor.moveToNext())
					m_files.add(toMediaFile(cursor));
				cursor.close();
			}
		}

		List<String> names = new ArrayList<String>();
		for (MediaFile file : m_files)
			names.add(file.getName());
		// Each row shows only the file name, with no thumbnail, unlike the library's grid of
		// previews.
		m_listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
		for (MediaFile selected : m_configs.getSelectedMediaFiles())
		{
			for (int i = 0; i < m_files.size(); i++)
			{
				if (selected.getUri() != null && selected.getUri().equals(m_files.get(i).getUri()))
					m_listView.setItemChecked(i, true);
			}
		}
	}

	private static MediaFile toMediaFile(Cursor cursor)
	{
		MediaFile file = new MediaFile();
		file.setId(cursor.getLong(0));
		file.setName(cursor.getString(1));
		file.setSize(cursor.getLong(2));
		file.setDate(cursor.getLong(3));
		file.setMimeType(cursor.getString(4));
		file.setMediaType(cursor.getInt(5));
		file.setDuration(cursor.getLong(6));
		file.setWidth(cursor.getLong(7));
		file.setHeight(cursor.getLong(8));
		file.setBucketId(cursor.getString(9));
		file.setBucketName(cursor.getString(10));
		Uri base;
		switch (file.getMediaType())
		{
			case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				base = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				break;
			default:
				base = MediaStore.Files.getContentUri("external");
				break;
		}
		file.setUri(ContentUris.withAppendedId(base, file.getId()));
		return file;
	}
}
