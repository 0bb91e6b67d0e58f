/*
 * Backs a list of album entries, folders and images, with a search filter and per-row thumbnail
 * loading. The constructor keeps the full array, and filter() or setImages() swap in a filtered
 * copy that getCount, getItem and getView then read. getView builds each row by sizing the image
 * box from the screen, drawing folder covers from cache or disk at once, or starting a background
 * thumbnail task for images. Each started task is recorded against its row view so that recycling
 * the view, or calling cancel(), stops a load whose result is no longer wanted.
 */
package com.bravazo.gfolio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.ViewHolder;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.ICancelTask;
import com.bravazo.gfolio.tasks.ThumbGetImageAsyncTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ListItemAdapter extends BaseAdapter
{
	private Activity m_parent = null;
	private Bravazo m_bravazo = null;
	private SnapAlbum m_album = null;
	/**
	 * Full unfiltered array; m_images is either this same array or a filtered copy of it.
	 */
	private SnapImage[] m_originalImages = null;
	private SnapImage[] m_images = null;
	/**
	 * Parses the raw date strings of createdDate and modifiedDate; m_formatter then renders the
	 * parsed date for display.
	 */
	private SimpleDateFormat m_dateParser = null;
	private DateFormat m_formatter = null;
	private boolean m_select = false;
	
	private static final long MB = 1024*1024;
	/**
	 * Lowercased query currently applied; empty means no filter.
	 */
	private String m_filter = "";
	
	/**
	 * In select mode every index is put with a null value, so only the keys carry meaning.
	 */
	private HashMap<Integer, Integer> m_selections = new HashMap<Integer, Integer>();
	/**
	 * Keyed by the row view's hashCode, so a recycled view can find and cancel the load it started
	 * earlier; soft references let finished tasks be collected.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>> m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();
	
	public ListItemAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, SnapImage[] images)
	{
		this(parent, bravazo, album, images, false, false);
	}
	
	public ListItemAdapter(Activity parent, Bravazo bravazo, SnapAlbum album, SnapImage[] images, boolean sorted, boolean keepfilter)
	{
		m_parent = parent;
		m_bravazo = bravazo;
		m_album = album;
		m_images = images;
		m_originalImages = images;
		// fotoFolio dates carry a numeric zone offset; the other form has milliseconds and a
		// literal Z, read as UTC through the GMT time zone set below.
		if (Constants.fotoFolio)
			m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		else
			m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
		m_formatter = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
		m_select = sorted;
		if (m_select)
		{
			for (int i = 0; i < m_images.length; i++)
				m_selections.put(i, null);
		}
		
		// Applies whatever is already typed in the search field, so a rebuilt adapter shows the
		// same filtered rows.
		if (!m_select && !keepfilter)
		{
			EditText et = (EditText)parent.findViewById(R.id.searchField);
			if (et != null)
			{
				filter(et.getText().toString());
			}
		}
	}

	public SnapAlbum getAlbum() {
		return m_album;
	}

	public SnapImage[] getImages() {
		return m_images;
	}

	/**
	 * Clearing m_filter first stops the early return in filter(), so the previous query is applied
	 * again to the new images.
	 */
	public void setImages(SnapImage[] images) {
		m_originalImages = images;
		m_images = images;
		String filter = m_filter;
		m_filter = "";
		filter(filter);
	}
	
	/**
	 * A matching query returns early with no refresh. A blank query restores the full array; any
	 * other query is stored as typed, lowercased but untrimmed, so "beach " still needs the
	 * trailing space.
	 */
	public void filter(String query) 
	{
		query = query.toLowerCase();
		if (query.equals(m_filter))
			return;
		
		SnapImage[] tmp = null;
		if (query.trim().equals(""))
		{
			m_filter = "";
			tmp = m_originalImages;
		}
		else
		{
			m_filter = query;
			tmp = filter(Arrays.asList(m_originalImages), m_filter).toArray(new SnapImage[0]);
		}

		m_images = tmp;
		notifyDataSetChanged();
	}
	
	/**
	 * Matches case-insensitively against name, then description, then createdDate; continue adds
	 * each image at most once and keeps the input order. The query must already be lowercase, e.g.
	 * "beach" matches a name of "Beach Day" but "Beach" does not.
	 */
	public static List<SnapImage> filter(List<SnapImage> images, String query)
	{
		List<SnapImage> ret = new ArrayList<SnapImage>();
		for (SnapImage image : images)
		{
			String compare = (String)image.get("name");
			if (compare != null && compare.toLowerCase().contains(query))
			{
				ret.add(image);
				continue;
			}
			
			compare = (String)image.get("description");
			if (compare != null && compare.toLowerCase().contains(query))
			{
				ret.add(image);
				continue;
			}
			
			compare = (String)image.get("createdDate");
			if (compare != null && compare.toLowerCase().contains(query))
			{
				ret.add(image);
				continue;
			}
		}
		
		return ret;
	}
	
	@Override
	public int getCount() {
		return m_images.length;
	}

	@Override
	public Object getItem(int position) {
		return m_images[position];
	}

	@Override
	public long getItemId(int position) {
		// Row id comes from the image object's hashCode.
		return m_images[position].hashCode();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// cancel any thumbnail load still bound to this recycled view
		if (view != null)
		{
			SoftReference<ICancelTask> ref = m_viewTaskMap.remove(view.hashCode());
			if (ref != null)
			{
				ICancelTask task = ref.get();
				if (task != null)
					task.cancel(false);
			}

		}
		final SnapImage vw = m_images[position];
		final SnapImage rw = vw;

		if (view == null)
		{
			LayoutInflater inflater = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listitem, null);
		}

		// Rows are tagged with their position so the position can be recovered from the view.
		view.setId(position);
		
		// Thumbnail pixel size requested for decoding; only the largest branch changes it.
		// Example: a 1080x1920 screen at 420 dpi passes the 1600 check and the 360 dpi check,
		// giving a 300-pixel box and a 200-pixel thumbnail.
		int thumbSize = 120;
		ImageView iv = (ImageView)view.findViewById(R.id.image);
		WindowManager wm = (WindowManager)m_parent.getSystemService(Context.WINDOW_SERVICE) ;
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		if (dm.widthPixels >= 1600 || dm.heightPixels >= 1600)
		{
			int size = 200;
			if (dm.densityDpi > 360)
			{
				size = 300;
				thumbSize = 200;
			}
			ViewGroup.MarginLayoutParams l = new LinearLayout.LayoutParams(size, size);
			l.leftMargin = 20;
			l.rightMargin = 20;
			view.findViewById(R.id.imageLayout).setLayoutParams(l);
			l = new FrameLayout.LayoutParams(size, size);
			iv.setLayoutParams(l);
		}
		else if (dm.widthPixels >= 1180 || dm.heightPixels >= 1180)
		{
			ViewGroup.MarginLayoutParams l = new LinearLayout.LayoutParams(160, 160);
			l.leftMargin = 15;
			l.rightMargin = 15;
			view.findViewById(R.id.imageLayout).setLayoutParams(l);
			l = new FrameLayout.LayoutParams(160, 160);
			iv.setLayoutParams(l);
		}
		else
		{
			ViewGroup.MarginLayoutParams l = new LinearLayout.LayoutParams(134, 134);
			l.leftMargin = 10;
			l.rightMargin = 10;
			view.findViewById(R.id.imageLayout).setLayoutParams(l);
			l = new FrameLayout.LayoutParams(134, 134);
			iv.setLayoutParams(l);
		}

		// Clears the recycled view's old picture before the new one loads.
		iv.setImageBitmap(null);
		
		String typeString = (String)m_images[position].get("type");
		if (typeString.equals("folder"))
		{
			ImageView snv = (ImageView)view.findViewById(R.id.subnail);
			FrameLayout.LayoutParams lp =  (FrameLayout.LayoutParams)snv.getLayoutParams();
			lp.width = thumbSize;
			lp.height = thumbSize;
			snv.setLayoutParams(lp);	
			
			iv.setImageResource(R.drawable.folder);
			boolean makeVisible = false;
			if ("folderup".equals(rw.get("id")))
			{
				snv.setImageResource(R.drawable.folderup);
				makeVisible = true;
			}
			// Cover lookup order: the folder's primary image if its file resolves, otherwise a
			// random thumbnail from the folder. Each bitmap is looked up in the cache, decoded
			// from disk on a miss, and stored back in the cache.
			try
			{
				Bitmap b = null;
				String imageId = (String)m_images[position].get("id");
				String coverImageId = (String)m_images[position].get("primary");
				if (coverImageId != null)
				{
					String filename = m_bravazo.getImageFilename(m_parent, imageId, coverImageId);
					if (filename != null)
					{
						b = m_bravazo.checkCache(filename);
						if (b == null)
							b = BitmapFactory.decodeFile(filename);
						if (b != null)
						{
							m_bravazo.putCache(filename, b);
							makeVisible = true;
							snv.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, b));
						}
					}
					else
					{
						filename = m_bravazo.getRandomThumbnailFilename(m_parent, imageId);
						if (filename != null)
						{
							b = m_bravazo.checkCache(filename);
							if (b == null)
								b = BitmapFactory.decodeFile(filename);
							if (b != null)
							{
								m_bravazo.putCache(filename, b);
								makeVisible = true;
								snv.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, b));
							}
						}
					}
				}
				else
				{
					String filename = m_bravazo.getRandomThumbnailFilename(m_parent, imageId);
					if (filename != null)
					{
						b = m_bravazo.checkCache(filename);
						if (b == null)
							b = BitmapFactory.decodeFile(filename);
						if (b != null)
						{
							m_bravazo.putCache(filename, b);
							makeVisible = true;
							snv.setImageBitmap(Bravazo.getRoundedCornerBitmap(m_parent, b));
						}
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
			if (makeVisible)
				snv.setVisibility(View.VISIBLE);
			else
				snv.setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.subnail).setVisibility(View.GONE);
			ICancelTask task = new ThumbGetImageAsyncTask(m_parent, m_bravazo, iv, this.m_album, rw, "album", thumbSize, true);
			// Registers the new task for this view; any task it displaces is cancelled so only one
			// load writes into this ImageView.
			SoftReference<ICancelTask> s = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
			if (s != null)
			{
				ICancelTask previous = s.get();
				if (previous != null)
					previous.cancel(false);
			}
			task.execute();
		}
		
		ImageView check = (ImageView)view.findViewById(R.id.check);
		// The checkmark shows only when the host is a ThumbnailActivity in multiselect mode and
		// this position is selected.
		if (m_parent instanceof ThumbnailActivity && ((ThumbnailActivity)m_parent).isMultiselect())
		{
			if (((ThumbnailActivity)m_parent).isSelected(position))
			{
				check.setVisibility(View.VISIBLE);
				check.setImageResource(R.drawable.ic_checkmark);
			}
			else
			{
				check.setVisibility(View.GONE);
				check.setImageDrawable(null);
			}
		}
		else
		{
			check.setVisibility(View.GONE);
		}

		String subject = (String)m_images[position].get("name");
		// The description stands in when the name is blank, and is always used in fotoFolio mode.
		if (Constants.fotoFolio || subject == null || subject.trim().equals(""))
			subject = (String)m_images[position].get("description");
		if ("folderup".equals(rw.get("id")))
			subject = "Back to parent folder";
		TextView tv = (TextView)view.findViewById(R.id.albumtext);
		tv.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
		tv.setTextSize(15);
		tv.setText(subject);
		ViewHolder holder = new ViewHolder();
		iv.setTag(holder);
		holder.m_checkBox = check;

		view.setTag(iv);

		TextView tvsub = (TextView)view.findViewById(R.id.albumsubtext);
		tvsub.setTextColor(Color.GRAY);
		tvsub.setTextSize(13);
		if (Constants.fotoFolio)
		{
			String dateText = (String)rw.get("createdDate");
			tvsub.setTextColor(m_parent.getResources().getColor(R.color.list_text_color));
			tvsub.setTextSize(15);
			tvsub.setVisibility(View.VISIBLE);
			try
			{
				Date d = m_dateParser.parse(dateText);
				String diff = m_formatter.format(d);
				tvsub.setText(diff);
			}
			catch (Throwable t)
			{
				tvsub.setVisibility(View.GONE);
			}
		}
		else
		{
			String size = (String)rw.get("size");
			// Photo count cached in default preferences under "c_" plus the entry id; -1 when
			// absent.
			Integer counti = PreferenceManager.getDefaultSharedPreferences(m_parent).getInt("c_" + rw.get("id"), -1);
			if (size == null || size.equals("0"))
			{
				if (counti > 0)
				{
					tvsub.setVisibility(View.VISIBLE);
					tvsub.setText(counti + " photos");
				}
				else
					tvsub.setVisibility(View.GONE);
			}
			else
			{
				tvsub.setVisibility(View.VISIBLE);
				Long l = Long.valueOf(size);
				// Sizes above 70000 bytes are shown in MB with up to two decimals, e.g. "1572864"
				// becomes 1572864/1048576 = 1.5 MB; smaller ones are shown as raw bytes.
				if (l > 70000)
				{
					NumberFormat nformat = DecimalFormat.getInstance();
					nformat.setMaximumFractionDigits(2);
					size = nformat.format((l/(double)MB)) + " MB";
					tvsub.setText(size);
				}
				else
					tvsub.setText(size + " bytes");
			}
		}
		
		tvsub = (TextView)view.findViewById(R.id.albumsubtext2);
		tvsub.setTextColor(Color.GRAY);
		tvsub.setTextSize(13);
		// The second subtitle shows the modified date, and is hidden in fotoFolio mode, when the
		// date is missing or when it cannot be parsed.
		String dateText = (String)rw.get("modifiedDate");
		if (Constants.fotoFolio || dateText == null)
		{
			tvsub.setText("");
			tvsub.setVisibility(View.GONE);
		}
		else
		{
			tvsub.setVisibility(View.VISIBLE);
			try
			{
				Date d = m_dateParser.parse(dateText);
				String diff = m_formatter.format(d);
				tvsub.setText(diff);

			}
			catch (Throwable t)
			{
				t.printStackTrace();
				tvsub.setVisibility(View.GONE);
			}
		}
		return view;
	}

	/**
	 * Cancels every recorded thumbnail load still reachable and empties the map.
	 */
	public void cancel() {
		for (SoftReference<ICancelTask> task : m_viewTaskMap.values())
		{
			if (task != null)
			{
				ICancelTask t = task.get();
				if (t != null)
					t.cancel(false);
			}
		}
		m_viewTaskMap.clear();
	}
}
