/*
 * Turns an array of comments into rows showing the user name, the date in the device's short date
 * format, an HTML body with clickable links and blank inline images, and the commenter's buddy
 * icon loaded by a background task. Tapping the icon opens ThumbnailActivity with a contact album
 * built from the comment's user. Each row's pending icon task is tracked in m_viewTaskMap by view
 * hashCode and cancelled when the view is reused. This keeps a late icon from landing in a row
 * that now shows another comment.
 */
package com.bravazo.gfolio.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.bravazo.gfolio.CommentsActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.ThumbnailActivity;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapComment;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.GetBuddyIconAsyncTask;
import com.bravazo.gfolio.tasks.ICancelTask;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class CommentAdapter extends BaseAdapter
{
	private CommentsActivity				m_parent = null;
	/**
	 * Elements are cast to SnapComment in getView.
	 */
	private Object[]						m_comments = null;
	private Bravazo							m_flickr = null;
	private DateFormat						m_formatter = null;
	private SimpleDateFormat				m_dateParser = null;
	/**
	 * Maps a row view's hashCode to its icon task. Soft references let a task be collected under
	 * memory pressure instead of being held by the map.
	 */
	private HashMap<Integer, SoftReference<ICancelTask>>	m_viewTaskMap = new HashMap<Integer, SoftReference<ICancelTask>>();

	public CommentAdapter(CommentsActivity parent, Bravazo flickr, Object[] comments)
	{
		m_parent = parent;
		m_comments = comments;
		m_flickr = flickr;
		
		m_formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
		// Parses timestamps shaped like date 'T' time, with a fraction and a numeric zone offset.
		m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SZ");
		m_dateParser.setTimeZone(TimeZone.getTimeZone("GMT-0"));
	}

	@Override
	public int getCount()
	{
		return m_comments.length;
	}

	@Override
	public Object getItem(int position)
	{
		return m_comments[position];
	}

	@Override
	public long getItemId(int position)
	{
		return m_comments[position].hashCode();
	}

	public View getView(final int pos, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
		{
			LayoutInflater vi = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.comment, null);
		}
		else
		{
			// A recycled view's earlier icon task is cancelled before the view is rebound.
			SoftReference<ICancelTask> reference = m_viewTaskMap.remove(convertView.hashCode());
			if (reference != null)
			{
				ICancelTask task = reference.get();
				if (task != null)
					task.cancel(false);
			}
		}
		
		view.setId(pos);
		
		TextView text = (TextView) view.findViewById(R.id.user);
		text.setTextColor(Color.WHITE);
		TextView subtext = (TextView) view.findViewById(R.id.date);
		subtext.setTextColor(Color.WHITE);
		TextView subtext2 = (TextView) view.findViewById(R.id.comment);
		 
		final SnapComment entry = (SnapComment) m_comments[pos];
		
		text.setText(entry.m_user);
		
		// A parse or format failure is only logged, so the rest of the row is still built.
		try
		{
			Date date = m_dateParser.parse(entry.m_date);
			String aDateString = m_formatter.format(date);
			subtext.setText(aDateString);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
		
		String comment = entry.m_text;
		if (comment != null)
		{
			// Newlines become <br/> because HTML rendering collapses plain line breaks.
			Spanned html = Html.fromHtml(comment.replaceAll("\n", "<br/>"), new ImageGetter() {
				public Drawable getDrawable(String source)
				{
					// Inline images are replaced by an empty drawable
					int d = android.R.color.black;
					Drawable drawable = new ColorDrawable(d);
					// Zero bounds make inline images take no space.
					drawable.setBounds(0, 0, 0, 0);
					return drawable;
				}
			}, null);
			subtext2.setText(html, BufferType.SPANNABLE);
			// Without LinkMovementMethod, links in the body would not respond to taps.
			subtext2.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		ImageView image = (ImageView) view.findViewById(R.id.image);
		// Clears the icon so a recycled row shows nothing until its own icon loads.
		image.setImageBitmap(null);
		
		image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent();
	        	intent.setClass(m_parent, ThumbnailActivity.class);
	        	intent.putExtra("account", m_flickr.getAccount());
	        	// A SnapAlbum flagged as a contact carries the commenter's name and user id to
	        	// ThumbnailActivity.
	        	SnapAlbum album = new SnapAlbum();
	        	album.put("contact", true);
	        	album.put("username", entry.m_user);
	        	album.put("id", entry.m_userId);
	        	intent.putExtra("album", album);
	        	m_parent.startActivity(intent);
			}
		});
		ICancelTask task = (ICancelTask)new GetBuddyIconAsyncTask(m_parent, m_flickr, image, entry.m_userId, false);
		// put returns any task already registered for this view, which is cancelled too. Only one
		// icon task stays live per view.
		SoftReference<ICancelTask> reference = m_viewTaskMap.put(view.hashCode(), new SoftReference<ICancelTask>(task));
		if (reference != null)
		{
			ICancelTask oldTask = reference.get();
			if (oldTask != null)
				oldTask.cancel(false);
		}
	    // The task starts only after it is registered, so the next rebind of this view can find
	    // and cancel it.
	    task.execute();
		
		return view;
	}

}
