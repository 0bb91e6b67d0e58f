/*
 * Lists the root of each directory SDKHelper.getExternalFilesDirs returns as a single-choice item
 * and checks the one holding the current data directory. A tap saves that root as
 * "storageLocation" and finishes with RESULT_OK.
 */
package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the storage (device or card) that holds the offline copies: the "storageLocation" preference
 * read by SDKHelper.getDataDirectoryProperty.
 */
public class DownloadLocationActivity extends SnapCompatLockActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.downloadlocationdesc);

		final List<String> locations = new ArrayList<String>();
		for (File file : SDKHelper.getExternalFilesDirs(this))
		{
			if (file != null)
				locations.add(file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, locations));
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		String current = SDKHelper.getDataDirectoryProperty(this);
		for (int i = 0; i < locations.size(); i++)
		{
			if (current.startsWith(locations.get(i)))
				list.setItemChecked(i, true);
		}
		setContentView(list);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DownloadLocationActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("storageLocation", locations.get(position));
				SDKHelper.commit(editor);
				// The caller only learns that a choice was made; the chosen path itself is read
				// from the preferences.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
