/*
 * Lets the user search for a place by name and pick a result to store as the weather location. A
 * search, started from the keyboard action or the button, shows a progress dialog. It then passes
 * the text, the list view and this activity, acting as IProgress, to
 * SnapWeatherOperations.updateLocations. Tapping a result saves its city name, latitude and
 * longitude to the default shared preferences and closes the activity.
 */
package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.Geolocation;
import com.bravazo.gfolio.operations.SnapWeatherOperations;
import com.bravazo.gfolio.operations.Bravazo;

public class GeolocationLookupActivity extends SnapCompatLockActivity implements IProgress, AdapterView.OnItemClickListener
{
	public MaterialDialog m_progressDialog = null;
	private EditText mSearchField = null;
	private ListView mListView = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		setContentView(R.layout.geolookup);
		setTitle(R.string.location);

		PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		mSearchField = (EditText) findViewById(R.id.search);
		mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
			{
				// Any editor action, not just search or done, triggers a search and is consumed.
				search();
				return true;
			}
		});
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				search();
			}
		});

		mListView = (ListView) findViewById(R.id.listview);
		// The result list starts hidden before any search has run.
		mListView.setVisibility(View.GONE);
		mListView.setOnItemClickListener(this);
		mListView.setFastScrollEnabled(false);

		SDKHelper.setFastScrollThumbColor(mListView, getResources().getColor(R.color.accent));
		SDKHelper.homeUp(this);
		mSearchField.requestFocus();
	}

	public void search()
	{
		String s = mSearchField.getText().toString().trim();
		// Only the text before the first comma is searched, so "Paris, France" becomes "Paris"; a
		// leading comma at index 0 leaves the text unchanged.
		int index = s.indexOf(',');
		if (index > 0)
			s = s.substring(0, index);

		// Dismisses any earlier dialog so that repeated searches do not stack dialogs.
		stopProgress();
		m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
		SnapWeatherOperations.updateLocations(s, mListView, this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void stopProgress()
	{
		// Does nothing when no dialog is held; a failure during dismiss, such as a window that is
		// already gone, is only printed.
		if (m_progressDialog != null) {
			try {
				m_progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			m_progressDialog = null;
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		Bravazo.log("SelectAlbumActivity::set progressDialog " + m_progressDialog);
		m_progressDialog = progressDialog;
	}

	@Override
	protected void onPause()
	{
		// Dismissing on pause keeps the dialog from outliving the visible activity.
		stopProgress();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		View mainLayout = findViewById(R.id.mainLayout);
		if (mainLayout != null) {
			// The "calibrate" setting, default 0, pads all four sides equally, so 16 gives 16
			// pixels on each edge.
			int padding = sharedPref.getInt("calibrate", 0);
			mainLayout.setPadding(padding, padding, padding, padding);
		}
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Assumes the list's adapter is a BaseAdapter holding Geolocation items.
		Geolocation geolocation = (Geolocation) ((BaseAdapter) mListView.getAdapter()).getItem(position);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("weatherLocation", SnapWeatherOperations.cityName(geolocation));
		// Coordinates are narrowed from double to float for storage.
		editor.putFloat("weatherLat", (float) geolocation.getLat());
		editor.putFloat("weatherLon", (float) geolocation.getLon());
		// apply writes asynchronously, so finishing straight afterwards does not wait on disk.
		editor.apply();
		finish();
	}
}
