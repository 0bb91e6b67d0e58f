/*
 * Offers a fixed five-row list of rating choices: row 0 is a text row for clearing the filter, and
 * rows 1 to 4 show a read-only four-star bar rated 5 minus the position. Each call inflates a
 * fresh view and ignores the recycled one.
 */
package com.bravazo.gfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bravazo.gfolio.R;

public class RatingListAdapter extends BaseAdapter
{
	private Context m_parent = null;
	
	public RatingListAdapter(Context parent)
	{
		m_parent = parent;
	}
	
	@Override
	public int getCount() {
		return 5;
	}

	@Override
	public Object getItem(int index) {
		// Item and id are simply the row index.
		return index;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		if (position > 0)
		{
			LayoutInflater inflater = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.ratingbar, null);
			RatingBar rb = (RatingBar)v.findViewById(R.id.ratingbar);
			TextView tv = (TextView)v.findViewById(R.id.text);
			tv.setVisibility(View.GONE);
			rb.setNumStars(4);
			rb.setIsIndicator(true);
			// Position 1 shows four stars and position 4 shows one, so rows run from highest to
			// lowest rating.
			rb.setRating(5-position);
			v.setId(position);
		}
		else
		{
			LayoutInflater inflater = (LayoutInflater)m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.ratingbar, null);
			RatingBar rb = (RatingBar)v.findViewById(R.id.ratingbar);
			rb.setVisibility(View.GONE);
			TextView tv = (TextView)v.findViewById(R.id.text);
			tv.setText(R.string.menu_clearfilter);
		}
		return v;
	}
}
