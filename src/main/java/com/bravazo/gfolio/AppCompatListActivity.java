package com.bravazo.gfolio;

import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity around the ListView of id android.R.id.list in its content (as ListActivity);
 * without one in the layout, the list is the whole content.
 */
public class AppCompatListActivity extends AppCompatActivity
{
	private ListView m_listView = null;

	public ListView getListView()
	{
		// Looked up lazily. A layout without the list gets a new ListView that replaces the whole
		// content.
		if (m_listView == null)
		{
			m_listView = (ListView)findViewById(android.R.id.list);
			if (m_listView == null)
			{
				m_listView = new ListView(this);
				m_listView.setId(android.R.id.list);
				setContentView(m_listView);
			}
		}
		return m_listView;
	}

	public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}

	public ListAdapter getListAdapter()
	{
		return getListView().getAdapter();
	}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		// Refreshed after each setContentView so a list from the old content is not kept. It is
		// null when the new content has none, and getListView then builds one.
		m_listView = (ListView)findViewById(android.R.id.list);
	}
}
