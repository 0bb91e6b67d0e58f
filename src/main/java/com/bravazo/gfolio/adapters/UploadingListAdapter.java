/*
 * Shows upload entries in a list, one row per entry with its album title and a status line. The
 * constructor gives every entry the activity and one shared listener; each change report posts
 * notifyDataSetChanged to the UI thread, and getView then rebuilds the rows from the entries'
 * current fields.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.UploadListener;
import com.bravazo.gfolio.UploadingActivity;
import com.bravazo.gfolio.data.UploadData;

import java.util.List;

/** The queued uploads with their folder and progress; the service and the upload entity report changes. */
public class UploadingListAdapter extends BaseAdapter
{
	private UploadingActivity	m_fragment = null;
	private List<UploadData>	m_data = null;

	public UploadingListAdapter(UploadingActivity fragment, List<UploadData> data)
	{
		m_fragment = fragment;
		m_data = data;
		UploadListener listener = new UploadListener()
		{
			@Override
			public void changed(UploadData ud)
			{
				Activity activity = m_fragment.getActivity();
				// With no activity there is no UI thread to post to, so the change is dropped; the
				// next redraw still reads the entry's fields as they are then.
				if (activity != null)
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							notifyDataSetChanged();
						}
					});
				}
			}
		};
		// Only entries in the list at construction are hooked up; entries added to the list later
		// get neither the activity nor the listener.
		for (UploadData ud : m_data)
		{
			ud.m_fragment = m_fragment;
			m_fragment.setStatusListener(ud, listener);
		}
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
		return m_data.get(position).hashCode();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		UploadData ud = m_data.get(position);
		View view = convertView;
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater)m_fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.uploaditem, null);
		}
		// Recycled rows keep whatever state they had, so the check mark is hidden again on every
		// bind.
		view.findViewById(R.id.check).setVisibility(View.GONE);
		((TextView)view.findViewById(R.id.gallery)).setText(ud.m_albumTitle);

		String status;
		// Any state other than the four named ones reads as Waiting; an uploading entry at
		// progress 40 shows "Uploading 40%".
		if (ud.m_status == UploadData.STATE_COMPLETE)
			status = "Uploaded";
		else if (ud.m_status == UploadData.STATE_FAILED)
			status = "Failed";
		else if (ud.m_status == UploadData.STATE_STOP)
			status = "Stopped";
		else if (ud.m_status == UploadData.STATE_UPLOADING)
			status = "Uploading " + ud.m_progress + "%";
		else
			status = "Waiting";
		((TextView)view.findViewById(R.id.size)).setText(status);
		return view;
	}
}
