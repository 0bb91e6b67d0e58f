/*
 * Groups albums by the categories listed in each album and shows one list row per category. The
 * category with id "991" is pinned to the top and the rest are sorted. Each row shows a thumbnail
 * from the category's first album, the category name and a folder count, plus a checkbox in select
 * mode. Checked rows are kept by row position. Unchecked category ids are stored in default shared
 * preferences, under a key per current user, so they can be mapped back to positions after the
 * rows are rebuilt.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapCollection;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class CategoriesListAdapter extends BaseAdapter
{
	private Activity					m_parent = null;
	/**
	 * Category id to its albums, in input order; an album listed under several categories appears
	 * in each of their lists.
	 */
	HashMap<String, List<SnapAlbum>>	m_map = new HashMap<String, List<SnapAlbum>>();
	/**
	 * Row order: the index here is the position used by getView, getAlbums and m_selections.
	 */
	List<SnapCollection>				m_alphaList = null;
	private boolean						m_select = false;
	private Bravazo					m_bravazo = null;
	/**
	 * A key present means that row is checked; values are always null.
	 */
	private HashMap<Integer, Integer>	m_selections = new HashMap<Integer, Integer>();
	
	public CategoriesListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] albums)
	{
		this(parent, bravazo, albums, false);
	}
	
	/**
	 * In select mode every row starts checked; saved deselections are applied only by
	 * loadDeselections.
	 */
	public CategoriesListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] albums, boolean select)
	{
		m_parent = parent;
		m_alphaList = new ArrayList<SnapCollection>();
		m_bravazo = bravazo;
		
		SnapCollection featured = null;
		for (int i = 0; i < albums.length; i++)
		{
			@SuppressWarnings("unchecked")
			List<SnapCollection> categories = (List<SnapCollection>) albums[i].get("category");
			if (categories != null)
			{
				for (SnapCollection category : categories)
				{
					// Only the first sighting of an id adds a row; later sightings just append the
					// album. For example, album A in X and Y plus album B in X gives rows X and Y,
					// with X holding [A, B].
					List<SnapAlbum> list = m_map.get(category.getId());
					if (list == null)
					{
						if (category.getId().equals("991"))
							featured = category;
						else
							m_alphaList.add(category);
						list = new ArrayList<SnapAlbum>();
					}
					list.add(albums[i]);
					m_map.put(category.getId(), list);
				}
			}
		}
		// The pinned category is inserted after sorting, so it stays at index 0.
		Collections.sort(m_alphaList);
		if (featured != null)
			m_alphaList.add(0, featured);
		m_select = select;
		if (m_select)
		{
			for (int i = 0; i < m_alphaList.size(); i++)
				m_selections.put(i, null);
		}
	}

	public void setAlbums(SnapAlbum[] albums)
	{
		// Fresh structures mean row positions may shift, which is why the deselections are
		// reloaded below rather than kept from the old map.
		m_map = new HashMap<String, List<SnapAlbum>>();
		m_alphaList = new ArrayList<SnapCollection>();
		
		SnapCollection featured = null;
		for (int i = 0; i < albums.length; i++)
		{
			@SuppressWarnings("unchecked")
			List<SnapCollection> categories = (List<SnapCollection>) albums[i].get("category");
			if (categories != null)
			{
				for (SnapCollection category : categories)
				{
					List<SnapAlbum> list = m_map.get(category.getId());
					if (list == null)
					{
						if (category.getId().equals("991"))
							featured = category;
						else
							m_alphaList.add(category);
						list = new ArrayList<SnapAlbum>();
					}
					list.add(albums[i]);
					m_map.put(category.getId(), list);
				}
			}
		}
		Collections.sort(m_alphaList);
		if (featured != null)
			m_alphaList.add(0, featured);
		// the checks follow the saved deselections to the categories' new places
		if (m_select)
			loadDeselections();
	}
	
	@Override
	public int getCount()
	{
		return m_alphaList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_alphaList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return m_alphaList.get(position).hashCode();
	}
	
	/**
	 * Returns a new array each call; the list is never empty, since a category only exists after
	 * one of its albums was added.
	 */
	public SnapAlbum[] getAlbums(int index)
	{
		SnapCollection entry = m_alphaList.get(index);
		List<SnapAlbum> albumList = m_map.get(entry.getId());
		SnapAlbum[] array = new SnapAlbum[albumList.size()];
		albumList.toArray(array);
		return array;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SnapCollection entry = m_alphaList.get(position);
		
		List<SnapAlbum> albumList = m_map.get(entry.getId());
		
		View view = convertView;
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.album, null);
		}
		
		view.setId(position);
		
		CheckBox check = (CheckBox) view.findViewById(R.id.check);
		if (!m_select)
			check.setVisibility(View.GONE);
		else
		{
			// Not clickable or focusable, so taps reach the list row and the adapter's map alone
			// decides the check state.
			check.setChecked(m_selections.containsKey(position));
			check.setClickable(false);
			check.setFocusable(false);
		}
		
		int count = albumList.size();
		
		ImageView image = (ImageView) view.findViewById(R.id.albumimage);
		// The placeholder is set first, so a recycled view never keeps an old bitmap when no file
		// is found or decoding fails.
		image.setImageResource(R.drawable.ic_menu_gallery);
		String oid = (String) albumList.get(0).get("id");
		
		try
		{
			String filename = m_bravazo.getRandomThumbnailFilename(m_parent, oid);
			if (filename != null)
			{
				Bitmap bitmap = BitmapFactory.decodeFile(filename);
				if (bitmap != null)
					image.setImageBitmap(bitmap);
			}
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		
		TextView text = (TextView) view.findViewById(R.id.albumtext);
		text.setTextColor(Color.WHITE);
		text.setText(entry.getName());

		TextView subtext = (TextView) view.findViewById(R.id.albumsubtext);
		subtext.setTextColor(Color.WHITE);
		subtext.setTextSize(12);
		// One album reads "1 folder"; otherwise the "#" in the resource string is replaced, so
		// three albums put 3 in its place.
		if (count == 1)
			subtext.setText(count + " folder");
		else
		{
			String message = m_parent.getResources().getString(R.string.galleriescount);
			subtext.setText(message.replace("#", "" + count));
		}
		TextView subtext2 = (TextView) view.findViewById(R.id.albumsubtext2);
		subtext2.setVisibility(View.GONE);
		
		return view;
	}
	
	/**
	 * Called with save false by loadDeselections, so the stored list is not overwritten before it
	 * is read.
	 */
	public void selectAll(boolean save)
	{
		for (int i = 0; i < m_alphaList.size(); i++)
			m_selections.put(i, null);
		if (save)
			saveDeselections();
	}

	public void deselectAll()
	{
		m_selections.clear();
		saveDeselections();
	}

	public void toggleSelection(int index)
	{
		if (m_selections.containsKey(index))
			m_selections.remove(index);
		else
			m_selections.put(index,  null);
		
		saveDeselections();
	}

	public void loadDeselections()
	{
		selectAll(false);
		CategoriesListAdapter.load(m_parent, m_selections, m_alphaList);
	}
	
	/**
	 * Maps each id to its position, then unchecks the positions of stored ids. For rows [991, A,
	 * B] and stored "A", position 1 is removed. An id no longer present gives null, and removing
	 * it changes nothing.
	 */
	public static void load(Context context, HashMap<Integer, Integer> selections, List<SnapCollection> albumList)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    String account = prefs.getString("currentUser", null);
		// Without a current user, the bare key "syncCategories" is used.
		String i = prefs.getString("syncCategories" + (account == null ? "" : account), "");
		
		if (i != null && i.length() > 0)
		{
			HashMap<String, Integer> albumMap = new HashMap<String, Integer>();
			int count = 0;
			for (SnapCollection entry : albumList)
			{
				albumMap.put(entry.getId(), count++);
			}
			if (i.indexOf(',') == -1)
			{
				Integer val = albumMap.get(i);
				selections.remove(val);
			}
			else
			{
				StringTokenizer st = new StringTokenizer(i, ",");
				while (st.hasMoreTokens())
				{
					String token = st.nextToken();
					Integer val = albumMap.get(token);
					if (val != null)
						selections.remove(val);
				}
			}
		}
	}
	
	/**
	 * Stores unchecked ids, not checked ones. For rows X, Y and Z with X and Z unchecked, this
	 * gives "X,Z"; with every row checked, it gives an empty string.
	 */
	public void saveDeselections()
	{
		String ids = "";
		
		for (int i = 0; i < m_alphaList.size(); i++)
		{
			if (!m_selections.containsKey(i))
			{
				String id = m_alphaList.get(i).getId();
				if (ids.length() == 0)
					ids = id;
				else
					ids += ("," + id);
			}
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
	    String account = prefs.getString("currentUser", null);

	    Editor edit = prefs.edit();
	    edit.putString("syncCategories" + (account == null ? "" : account), ids);
	    SDKHelper.commit(edit);
	}
}
