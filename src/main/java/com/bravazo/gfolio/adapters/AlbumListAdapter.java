/*
 * Feeds albums to a list or grid, filtering them by search text and tracking which ones are
 * selected in shared preferences kept per user. The full array is kept apart from the filtered
 * array, and `filter` rebuilds the filtered one. `getView` fills either a list row or a grid
 * thumbnail, both against the filtered array. An image comes from a session-keyed cache when it
 * can; otherwise a background task loads it, tracked per recycled view so a stale load is
 * cancelled. Selection positions index the filtered array and are saved in two schemes: sync
 * stores deselected ids and slideshow stores selected ids.
 */
package com.bravazo.gfolio.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.SelectAlbumActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.GetAlbumImageAsyncTask;
import com.bravazo.gfolio.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class AlbumListAdapter extends BaseAdapter
{
	/**
	 * Parses album timestamp strings; `m_formatter` renders the parsed date in the device's medium
	 * date style.
	 */
	private SimpleDateFormat	m_dateParser = null;
	private DateFormat			m_formatter = null;
	private Activity			m_parent = null;
	private	Bravazo			m_bravazo = null;
	/**
	 * Full album set, kept so a filter can be cleared or changed without reloading; `m_albums` is
	 * the subset on show and is the same array when no filter applies.
	 */
	private SnapAlbum[]			m_originalAlbums = null;
	private SnapAlbum[]			m_albums = null;
	private boolean				m_select = false;
	/**
	 * Used as a set: keys are positions in `m_albums`, values are always null.
	 */
	private HashMap<Integer, Integer> m_selections = null;
	/**
	 * Lower-cased filter last applied, or "" for none; `filter` compares against it to skip
	 * repeated work.
	 */
	private String				m_filter = "";
	
	/**
	 * Keyed by the row view's hashCode, so when a view is recycled its earlier image task can be
	 * found and cancelled before it writes into an ImageView that now shows another album.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();

	
	/**
	 * Select mode starts with every position selected; outside select mode, unless keepSelection
	 * is set, whatever text is already in the search field is applied at once.
	 */
	@SuppressLint("SimpleDateFormat")
	public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] albums, boolean select, boolean keepSelection)
	{
		m_selections = new HashMap<Integer, Integer>();
		m_parent = parent;
		m_bravazo = bravazo;
		m_albums = albums;
		m_originalAlbums = albums;
		// One pattern expects a numeric zone offset and no milliseconds; the other expects
		// milliseconds and a literal 'Z'.
		if (Constants.fotoFolio)
			m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		else
			m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The literal 'Z' carries no zone information, so the parser's own zone must be UTC for
        // parsed times to come out right.
        m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
		m_select = select;
		if (select)
		{
			for (int i = 0; i < m_albums.length; i++)
				m_selections.put(i, null);
		}
		if (!select && !keepSelection)
		{
			EditText text = (EditText)parent.findViewById(R.id.searchField);
			if (text != null)
				filter(text.getText().toString());
		}
    }
	public AlbumListAdapter(Activity parent, Bravazo bravazo, SnapAlbum[] albums)
	{
		this(parent, bravazo, albums, false, false);
	}
	public SnapAlbum[] getAlbums()
	{
		return m_albums;
	}
	/**
	 * Returns true when the new array has the same ids in the same order as the previous full set,
	 * letting callers skip rebuilding. `albums` must not be null when a previous set exists.
	 */
	public boolean setAlbums(SnapAlbum[] albums)
	{
		boolean identical = false;
		if (m_originalAlbums != null && m_originalAlbums.length == albums.length)
		{
			identical = true;
			for (int i = 0; i < m_originalAlbums.length; i++)
			{
				if (!m_originalAlbums[i].get("id").equals(albums[i].get("id")))
				{
					identical = false;
					break;
				}
			}
		}
		m_originalAlbums = albums;
		m_albums = albums;
		// `m_filter` is blanked first, since `filter` does nothing when handed the same text it
		// already holds.
		String filter = m_filter;
		m_filter = "";
		filter(filter);
		return identical;
	}
    /**
     * Matching is case-insensitive on title, then createdDate: "2013" keeps an album whose
     * createdDate starts "2013-05-01" even if its title lacks it. Because title is checked first,
     * each album is added at most once.
     */
    public void filter(String fltr)
    {
    	fltr = fltr.toLowerCase();
    	if (!fltr.equals(m_filter))
    	{
	    	// Whitespace-only text counts as no filter and restores the full set.
	    	if (fltr.trim().equals(""))
	    	{
	    		m_filter = "";
	    		m_albums = m_originalAlbums;
	    	}
	    	else
	    	{
	    		m_filter = fltr;
				List<SnapAlbum> list = new ArrayList<SnapAlbum>();
				for (SnapAlbum a : m_originalAlbums)
				{
					String s = (String)a.get("title");
					if (s != null && s.toLowerCase().contains(fltr))
					{
						list.add(a);
					}
					else
					{
						s = (String)a.get("createdDate");
						if (s != null && s.toLowerCase().contains(fltr))
						{
							list.add(a);
						}
					}
				}
				m_albums = new SnapAlbum[list.size()];
				list.toArray(m_albums);
	    	}
			// Listeners are notified only when the filter text actually changed.
			notifyDataSetChanged();
    	}
    }

	public int getCount() {
		return m_albums.length;
	}

	public Object getItem(int position) {
		return m_albums[position];
	}

	public long getItemId(int position) {
		return m_albums[position].hashCode();
	}
	/**
	 * Builds a grid cell: an image sized to the activity's column width with a caption. It assumes
	 * `m_parent` is a SelectAlbumActivity.
	 */
	public View getThumbnailView(int position, View convertView, ViewGroup parent)
	{
		// A recycled cell may still have an image load running for its previous album; cancel it
		// so the old image cannot land here.
		if (convertView != null)
		{
			SoftReference<ICancelTask> old = m_viewTaskMap.remove(convertView.hashCode());
			if (old != null)
			{
				ICancelTask oldTask = old.get();
				if (oldTask != null)
					oldTask.cancel(false);
			}
		}
		SnapAlbum a = m_albums[position];
        View view = convertView;
		// A recycled list row has no caption view, so a fresh thumbnail layout is inflated
		// instead.
		if (view == null || view.findViewById(R.id.caption) == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.albumthumbnail, null);
		}
    	view.setId(position);

    	ImageView image = (ImageView)view.findViewById(R.id.albumimage);
		int width = ((SelectAlbumActivity)m_parent).getColumnWidth();
		// Keeps a 4:3 frame; a 200 px column gives a 150 px tall image.
		double height = width * 0.75;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, (int)height);
    	image.setLayoutParams(params);

    	// Clears the recycled bitmap so the previous album's picture is not shown while this one
    	// loads.
    	image.setImageBitmap(null);
        TextView caption = (TextView)view.findViewById(R.id.caption);
        caption.setTextColor(m_parent.getResources().getColor(R.color.thumbnail_text_color));
        caption.setText((String)m_albums[position].get("title"));
		boolean done = false;
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);

			// The session string under id + "RANDOM" holds either the thumbnail URL used as the
			// cache key or the marker "FOLDER", which shows the folder icon.
			String key = a.get("id") + "RANDOM";
			String thumburl = SDKHelper.getSessionString(m_parent, key);
			if (thumburl != null && thumburl.equals("FOLDER"))
			{
				image.setImageResource(R.drawable.folder);
				done = true;
			}
			else if (thumburl != null)
			{
				Bitmap b = m_bravazo.checkAlbumCache(thumburl);
				if (b != null)
				{
					done = true;
					image.setImageBitmap(b);
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		// Nothing shown yet, so start a background load. Putting it in the map under this view
		// cancels any task still registered for the same view.
		if (!done)
		{
			ICancelTask task = (ICancelTask)(new GetAlbumImageAsyncTask(m_parent, m_bravazo, image, a));
			SoftReference<ICancelTask> old = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
			if (old != null)
			{
				ICancelTask oldTask = old.get();
				if (oldTask != null)
					oldTask.cancel(false);
			}
			task.execute();
		}
		return view;
	}
	/**
	 * A list row is used when the alwaysList preference is on, in select mode, or when the parent
	 * is not a SelectAlbumActivity; otherwise the grid thumbnail is built.
	 */
	@SuppressLint("DefaultLocale")
	public View getView(int position, View convertView, ViewGroup parent)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		boolean alwaysList = prefs.getBoolean("alwaysList", false);
		if (alwaysList || m_select || !(m_parent instanceof SelectAlbumActivity))
		{
			if (convertView != null)
			{
				SoftReference<ICancelTask> old = m_viewTaskMap.remove(convertView.hashCode());
				if (old != null)
				{
					ICancelTask oldTask = old.get();
					if (oldTask != null)
						oldTask.cancel(false);
				}
			}
		}
		else
		{
			return getThumbnailView(position, convertView, parent);
		}
		
		SnapAlbum a = m_albums[position];
		
        View view = convertView;
		if (view == null)
		{
			LayoutInflater layoutInflater = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.album, null);
		}
        // A recycled grid cell lacks the checkbox, so the list row layout is inflated in its
        // place.
        CheckBox box = (CheckBox)view.findViewById(R.id.check);
        if (box == null)
        {
        	LayoutInflater layoutInflater = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.album, null);
	        box = (CheckBox)view.findViewById(R.id.check);
	        
        }
        view.setId(position);
		if (!m_select)
			box.setVisibility(View.GONE);
		else
		{
			// Ticked exactly when the position is in the selection set. It is neither clickable
			// nor focusable, so taps reach the list item and toggling goes through the toggle
			// methods.
			box.setChecked(m_selections.containsKey(position));
			box.setClickable(false);
			box.setFocusable(false);
		}
		WindowManager wm = (WindowManager) m_parent.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        ImageView image = (ImageView)view.findViewById(R.id.albumimage);

        image.setImageBitmap(null);
        // Icon size by screen band: a side of at least 1600 px gives 200 px, or 300 px above 360
        // dpi; at least 1180 px gives 160 px; anything smaller gives 132 px. A 1200×1920 screen at
        // 320 dpi gets 200 px.
        if (metrics.widthPixels >= 1600 || metrics.heightPixels >= 1600)
        {
	        int width = 200;
	        if (metrics.densityDpi > 360)
	        	width = 300;
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
			params.leftMargin = 20;
			params.rightMargin = 20;
	        image.setLayoutParams(params);
        }
        else if (metrics.widthPixels >= 1180 || metrics.heightPixels >= 1180)
        {
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(160, 160);
			params.leftMargin = 15;
			params.rightMargin = 15;
	        image.setLayoutParams(params);
        }
        else
        {
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(132, 132);
			params.leftMargin = 10;
			params.rightMargin = 10;
	        image.setLayoutParams(params);
        }
		boolean done = false;
		try
		{
			String id = (String)a.get("id");
			// The parent-folder and contact-list entries get fixed icons. The cache lookup below
			// still runs for them and can replace the icon with a cached bitmap.
			if ("folderup".equals(id))
			{
				done = true;
				image.setImageResource(R.drawable.folderup);
			}
			else if ("CONTACTLIST".equals(id))
			{
				done = true;
				image.setImageResource(R.drawable.star_off);
			}
			final String key = id + "RANDOM";
			String thumburl = SDKHelper.getSessionString(m_parent, key);
			if (thumburl != null)
			{
				Bitmap b = m_bravazo.checkAlbumCache(thumburl);
				if (b != null)
				{
					done = true;
					// Unlike the grid, list rows show the cached bitmap with rounded corners.
					image.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, b));
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		if (!done)
		{
			ICancelTask task = (ICancelTask)(new GetAlbumImageAsyncTask(m_parent, m_bravazo, image, a));
			SoftReference<ICancelTask> old = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
			if (old != null)
			{
				ICancelTask oldTask = old.get();
				if (oldTask != null)
					oldTask.cancel(false);
			}
			task.execute();
		}
        TextView albumtext = (TextView)view.findViewById(R.id.albumtext);
        albumtext.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
        albumtext.setTextSize(16);
        String id = (String)a.get("id");
        if ("folderup".equals(id))
        {
        	albumtext.setText("Go to parent folder");
        }
        else
        {
        	String title = (String)m_albums[position].get("title");
        	albumtext.setText(title);
        }
        // Photo count saved per album under "c_" + id, or -1 when none is stored, which hides the
        // line.
        int count = prefs.getInt("c_" + id, -1);
        String date = (String)a.get("modifiedDate");
        // Sort setting 6 shows the created date; any other value, including the default 2, shows
        // the modified date.
        int sort = prefs.getInt("sortAlbums", 2);
        if (sort == 6)
        	date = (String)a.get("createdDate");
        TextView subtext2 = (TextView)view.findViewById(R.id.albumsubtext2);
        subtext2.setTextColor(android.graphics.Color.GRAY);
        subtext2.setTextSize(12);
        if (count < 1)
        	subtext2.setVisibility(View.GONE);
        else if (count == 1)
        {
        	subtext2.setVisibility(View.VISIBLE);
        	subtext2.setText(R.string.photocount);
        }
        else
        {
        	subtext2.setVisibility(View.VISIBLE);
        	String s = m_parent.getResources().getString(R.string.photoscount);
        	// The plural string carries a '#' placeholder, so a count of 12 replaces it with "12".
        	s = s.replace("#", "" + count);
        	subtext2.setText(s);
        }
        TextView subtext = (TextView)view.findViewById(R.id.albumsubtext);
        subtext.setTextColor(android.graphics.Color.GRAY);
        if (date == null)
        {
        	subtext.setText("");
        	subtext.setVisibility(View.GONE);
        }
        else
        {
        	subtext.setVisibility(View.VISIBLE);

        	// A date that does not match the parser pattern hides the line rather than showing raw
        	// text.
        	try
			{
				Date d = m_dateParser.parse(date);
	        	date = m_formatter.format(d);
	        	subtext.setText(date);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				subtext.setVisibility(View.GONE);
			}
        }

		return view;
	}
	
	/**
	 * Saving right after this writes an empty deselection list.
	 */
	public void selectAll(boolean save)
	{
		for (int i = 0; i < m_albums.length; i++)
			m_selections.put(i, null);
		if (save)
			saveDeselections();
	}
	public void deselectAll()
	{
		m_selections.clear();
		saveDeselections();
	}
	public void toggleSelection(int position)
	{
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position, null);
		saveDeselections();
	}
	/**
	 * Sync choices are stored as the albums left out: everything is selected first and the stored
	 * ids are then removed, so an album not seen before starts selected.
	 */
	public void loadDeselections()
	{
		selectAll(false);
		load(m_parent, m_selections, m_albums);
	}
	/**
	 * Reads the comma-separated id list under "syncAlbums" plus the current user name, maps each
	 * id to its position in `albums`, and removes those positions from `selections`. Ids not found
	 * are ignored.
	 */
	public static void load(Context context, HashMap<Integer, Integer> selections, SnapAlbum[] albums)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String current = prefs.getString("currentUser", null);
		String ids = prefs.getString("syncAlbums" + ((current == null) ? "" : current), "");
		if (ids != null && ids.length() > 0)
		{
			HashMap<String, Integer> albummap = new HashMap<String, Integer>();
			int i = 0;
			for (SnapAlbum a : albums)
			{
				albummap.put((String)a.get("id"),  i);
				i++;
			}
			if (ids.indexOf(',') == -1)
			{
				Integer index = albummap.get(ids);
				selections.remove(index);
			}
			else
			{
				StringTokenizer toke = new StringTokenizer(ids, ",");
				while (toke.hasMoreTokens())
				{
					String id = toke.nextToken();
					Integer index = albummap.get(id);
					if (index != null)
						selections.remove(index);
				}
			}
		}
	}
	/**
	 * Joins the ids of unselected positions with commas; with three albums where only position 1
	 * is unselected, the stored value is that album's id alone. It is written under the same
	 * per-user key that `load` reads.
	 */
	public void saveDeselections()
	{
		String ids = "";
		for (int i = 0; i < m_albums.length; i++)
		{
			if (!m_selections.containsKey(i))
			{
				String id = (String)m_albums[i].get("id");
				if (ids.length() == 0)
					ids = "" + id;
				else
					ids += "," + id;
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String current = prefs.getString("currentUser", null);
		if (current == null)
			current = "";
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("syncAlbums" + current, ids);
		SDKHelper.commit(edit);
	}
	
	/**
	 * Slideshow choices are stored the other way round, as the ids that are selected, so an album
	 * not seen before starts unselected.
	 */
	public void slideshowSelectAll(boolean save)
	{
		for (int i = 0; i < m_albums.length; i++)
			m_selections.put(i, null);
		if (save)
			slideshowSave();
	}
	public void slideshowDeselectAll(boolean save)
	{
		m_selections.clear();
		if (save)
			slideshowSave();
	}
	public void slideshowToggleSelection(int position)
	{
		if (m_selections.containsKey(position))
			m_selections.remove(position);
		else
			m_selections.put(position, null);
		slideshowSave();
	}
	/**
	 * Clears the set first, then adds only the stored ids.
	 */
	public void slideshowLoad()
	{
		slideshowDeselectAll(false);
		slideshowLoad(m_parent, m_selections, m_albums);
	}
	/**
	 * Same lookup as `load`, but under "slideshowSelectedAlbums" plus the user name, and it adds
	 * the matching positions instead of removing them.
	 */
	public static void slideshowLoad(Context context, HashMap<Integer, Integer> selections, SnapAlbum[] albums)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String current = prefs.getString("currentUser", null);
		String ids = prefs.getString("slideshowSelectedAlbums" + ((current == null) ? "" : current), "");
		if (ids != null && ids.length() > 0)
		{
			HashMap<String, Integer> albummap = new HashMap<String, Integer>();
			int i = 0;
			for (SnapAlbum a : albums)
			{
				albummap.put((String)a.get("id"),  i);
				i++;
			}
			if (ids.indexOf(',') == -1)
			{
				Integer index = albummap.get(ids);
				selections.put(index, null);
			}
			else
			{
				StringTokenizer toke = new StringTokenizer(ids, ",");
				while (toke.hasMoreTokens())
				{
					String id = toke.nextToken();
					Integer index = albummap.get(id);
					if (index != null)
						selections.put(index, null);
				}
			}
		}
	}
	/**
	 * Writes the selected albums' ids, comma-separated, under the per-user slideshow key read by
	 * `slideshowLoad`.
	 */
	public void slideshowSave()
	{
		String ids = "";
		for (int i = 0; i < m_albums.length; i++)
		{
			if (m_selections.containsKey(i))
			{
				String id = (String)m_albums[i].get("id");
				if (ids.length() == 0)
					ids = id;
				else
					ids += "," + id;
			}
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_parent);
		String current = prefs.getString("currentUser", null);
		if (current == null)
			current = "";
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("slideshowSelectedAlbums" + current, ids);
		SDKHelper.commit(edit);
	}
	
}
