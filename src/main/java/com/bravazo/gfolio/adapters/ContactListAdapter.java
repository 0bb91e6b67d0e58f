/*
 * Lists contact albums with a star toggle and a username filter, loading each contact's buddy icon
 * in the background. m_originalContacts is the full array and m_contacts the filtered or reordered
 * one shown. Selections are positions in m_originalContacts, and originalIndex maps a shown row
 * back to one. Selected contact ids are saved as a comma list under "syncContacts" on every change
 * and read back on construction and in setAlbums. Icon tasks are tracked per view and cancelled on
 * reuse, as in the comment rows.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.GetBuddyIconAsyncTask;
import com.bravazo.gfolio.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class ContactListAdapter extends BaseAdapter
{
	private Activity						m_parent = null;
	private Bravazo						m_bravazo = null;
	private SnapAlbum[]						m_contacts = null;
	private SnapAlbum[]						m_originalContacts = null;
	/**
	 * Keys are indexes into m_originalContacts; values are always null.
	 */
	private HashMap<Integer, Integer>		m_selections = new HashMap<Integer, Integer>();
	/**
	 * Holds the current filter in lower case; an empty string means no filter.
	 */
	private String							m_filter = "";
	private HashMap<Integer, SoftReference<ICancelTask>>	m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
	
	public ContactListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] albums)
	{
		m_parent = parent;
		m_bravazo = bravazo;
		m_contacts = albums;
		m_originalContacts = m_contacts;
		
		loadSelections();
		
		// Selected contacts are moved to the front of the list
		List<SnapAlbum> selected = new ArrayList<SnapAlbum>();
		List<SnapAlbum> unselected = new ArrayList<SnapAlbum>();
		for (int i = 0; i < albums.length; i++)
		{
			// After loadSelections, keys are positions in the albums array as passed in.
			if (m_selections.containsKey(i))
				selected.add(albums[i]);
			else
				unselected.add(albums[i]);
		}
		m_selections.clear();
		for (int i = 0; i < selected.size(); i++)
			m_selections.put(i, null);
		selected.addAll(unselected);
		// toArray writes into m_contacts because it is exactly the right size. The caller's array,
		// m_originalContacts and m_contacts therefore all become the same reordered array, which
		// is why selections 0 to k-1 now line up with the selected contacts.
		m_contacts = selected.toArray(m_contacts);
	}

	/**
	 * Swaps in a new full list, reloads the saved selections against it and reapplies the filter.
	 */
	public void setAlbums(SnapAlbum[] albums)
	{
		m_originalContacts = albums;
		m_contacts = m_originalContacts;
		m_selections.clear();
		loadSelections();
		String filter = m_filter;
		// m_filter is cleared first because filter() does nothing when the new text equals the
		// current one.
		m_filter = "";
		filter(filter);
		notifyDataSetChanged();
	}

	public void filter(String filter)
	{
		// Matching is case-insensitive; the same text twice in a row is a no-op.
		filter = filter.toLowerCase();
		if (!filter.equals(m_filter))
		{
			// A blank or whitespace-only filter restores the full list.
			if (filter.trim().equals(""))
			{
				m_filter = "";
				m_contacts = m_originalContacts;
			}
			else
			{
				m_filter = filter;
				List<SnapAlbum> list = new ArrayList<SnapAlbum>();
				for (SnapAlbum album : m_originalContacts)
				{
					// A contact matches when its lower-cased username contains the filter, so "an"
					// matches "Dana" and "ANDY". Contacts without a username are left out.
					String owner = (String) album.get("username");
					if (owner != null)
					{
						owner = owner.toLowerCase();
						if (owner.contains(filter))
							list.add(album);
					}
				}
				m_contacts = new SnapAlbum[list.size()];
				m_contacts = list.toArray(m_contacts);
			}
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount()
	{
		return m_contacts.length;
	}

	@Override
	public Object getItem(int position)
	{
		return m_contacts[position];
	}

	@Override
	public long getItemId(int position)
	{
		return m_contacts[position].hashCode();
	}
	
	@Override
	public View getView(final int position, final View convertView, ViewGroup parent)
	{
		if (convertView != null)
		{
			// Cancels the icon task still bound to a recycled view.
			SoftReference<ICancelTask> reference = m_viewTaskMap.remove(convertView.hashCode());
			if (reference != null)
			{
				ICancelTask task = reference.get();
				if (task != null)
					task.cancel(false);
			}
		}

		SnapAlbum album = m_contacts[position];

		View view = convertView;
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.contact, null);
		}
		
		view.setId(position);
		
		ImageView selector = (ImageView)view.findViewById(R.id.selectionimage);
		if (m_selections.containsKey(originalIndex(position)))
			selector.setImageResource(R.drawable.star_on);
		else
			selector.setImageResource(R.drawable.star_off);
		selector.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// toggleSelection saves at once. The tapped star is then updated directly rather
				// than refreshing the whole list.
				toggleSelection(position);
				if (m_selections.containsKey(originalIndex(position)))
					((ImageView)v).setImageResource(R.drawable.star_on);
				else
					((ImageView)v).setImageResource(R.drawable.star_off);
			}
		});
		
		ImageView image = (ImageView) view.findViewById(R.id.contactimage);
		// Clears the old icon before the new one loads.
		image.setImageBitmap(null);
		String oid = (String) album.get("id");
		String username = (String)album.get("username");
		
		TextView text = (TextView) view.findViewById(R.id.contactname);
		text.setTextColor(Color.WHITE);
		text.setText(username);

		TextView subText = (TextView)view.findViewById(R.id.contactsubtext);
		subText.setTextColor(Color.WHITE);
		subText.setTextSize(12);
		subText.setVisibility(View.GONE);
		
		ICancelTask task = (ICancelTask)new GetBuddyIconAsyncTask(m_parent, m_bravazo, image, oid, true);
		// Any task previously registered for this view is cancelled so only the newest one can set
		// the image.
		SoftReference<ICancelTask> reference = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
		if (reference != null)
		{
			ICancelTask oldTask = reference.get();
			if (oldTask != null)
				oldTask.cancel(false);
		}
	    task.execute();
	    
		return view;
	}
	
	/**
	 * Selects only the contacts currently shown, so with a filter active just the matching ones
	 * are added.
	 */
	public void selectAll(boolean save)
	{
		for (int i = 0; i < m_contacts.length; i++)
			m_selections.put(originalIndex(i), null);
		if (save)
			saveSelections();
	}

	public void deselectAll()
	{
		m_selections.clear();
		saveSelections();
	}

	public void toggleSelection(int index)
	{
		int key = originalIndex(index);
		if (m_selections.containsKey(key))
			m_selections.remove(key);
		else
			m_selections.put(key,  null);
		
		saveSelections();
	}

	/**
	 * Finds the shown contact in the full array by identity, a linear scan per call. If the
	 * contact is not found, the position itself is returned.
	 */
	private int originalIndex(int position)
	{
		SnapAlbum album = m_contacts[position];
		for (int i = 0; i < m_originalContacts.length; i++)
			if (m_originalContacts[i] == album)
				return i;
		return position;
	}

	public void loadSelections()
	{
		ContactListAdapter.load(m_parent, m_selections, m_originalContacts);
	}
	
	public static void load(Context context, HashMap<Integer, Integer> selections, SnapAlbum[] albums)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored value is a comma list of contact ids.
		String i = prefs.getString("syncContacts", "");
		System.out.println("LOADING albums: " + i);
		
		if (i != null && i.length() > 0)
		{
			HashMap<String, Integer> albumMap = new HashMap<String, Integer>();
			int count = 0;
			// Builds a map from contact id to position in albums so stored ids become selection
			// keys.
			for (SnapAlbum entry : albums)
			{
				albumMap.put((String) entry.get("id"), count++);
			}
			if (i.indexOf(',') == -1)
			{
				Integer val = albumMap.get(i);
				selections.put(val, null);
			}
			else
			{
				StringTokenizer st = new StringTokenizer(i, ",");
				while (st.hasMoreTokens())
				{
					String token = st.nextToken();
					Integer val = albumMap.get(token);
					// Ids with no matching contact are skipped.
					if (val != null)
						selections.put(val, null);
				}
			}
		}
	}
	
	public void saveSelections()
	{
		String ids = "";
		
		// Ids are written in the order of the full array. Each id comes from a selected position,
		// and nothing is written when no contact is selected.
		for (int i = 0; i < m_originalContacts.length; i++)
		{
			if (m_selections.containsKey(i))
			{
				String id = (String)m_originalContacts[i].get("id");
				if (ids.length() == 0)
					ids = id + "";
				else
					ids += ("," + id);
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
	    Editor edit = prefs.edit();
	    System.out.println("SAVING albums: " + ids);
	    edit.putString("syncContacts", ids);
	    SDKHelper.commit(edit);
	}
}
