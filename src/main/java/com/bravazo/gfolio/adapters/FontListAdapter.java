/*
 * Keeps one static list of font choices, each pairing a display name with a text-appearance style
 * resource. The adapter shows each choice as a sample line in its style, with the name underneath.
 * buildFonts fills the list once on first use. getFontName and getStyle call it first, so they
 * work without any adapter being created.
 */
package com.bravazo.gfolio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bravazo.gfolio.R;

import java.util.ArrayList;
import java.util.List;

public class FontListAdapter extends BaseAdapter
{
	private Context m_parent = null;
	
	public FontListAdapter(Context parent)
	{
		m_parent = parent;

		// Ensure fonts are loaded
		FontListAdapter.buildFonts();
	}
	
	@Override
	public int getCount()
    {
		return mFonts.size();
    }

	@Override
	public Object getItem(int position)
    {
		// The item is its own position, and callers use that index with getFontName.
		return position;
    }

	@Override
	public long getItemId(int position)
    {
	    return position;
    }
	
	@Override
	public View getView(final int position, View view, ViewGroup parent)
    {
		// A new view is inflated on every call, and the recycled view is not reused.
		LayoutInflater vi = (LayoutInflater) m_parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = vi.inflate(R.layout.fontchoice, null);
		Font font = mFonts.get(position);
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText("Rain and 74\u00B0F at 12:30PM today");
		// The single-argument setTextAppearance needs API level 23 or later.
		text.setTextAppearance(font.style);
		TextView subText = (TextView) view.findViewById(R.id.subtext);
		subText.setText(font.name);
		return view;
    }
 	
	/**
	 * index must be within the list; 0 gives "Default".
	 */
	public static String getFontName(int index)
    {
    	FontListAdapter.buildFonts();
		if (mFonts.size() > 0)
			return mFonts.get(index).name;
		else
			return "Default";
    }

    /**
     * Looks up a style by exact, case-sensitive name, so getStyle("Default") returns FontStyle. An
     * unknown name gets ClockStyle instead.
     */
    public static int getStyle(String name)
    {
    	FontListAdapter.buildFonts();
		for (Font font : mFonts)
			if (font.name.equals(name))
				return font.style;
		return R.style.ClockStyle;
    }

	/**
	 * Shared by all instances and static callers; it starts empty until buildFonts runs.
	 */
	private static List<Font> mFonts = new ArrayList<Font>();

	public static List<Font> buildFonts()
	{
		// Entries are added only while the list is empty, so repeated calls keep a single copy in
		// this fixed order.
		if (mFonts.isEmpty()) {
			mFonts.add(new Font("Default", R.style.FontStyle));
			mFonts.add(new Font("Alegreya", R.style.alegreyaStyle));
			mFonts.add(new Font("Architects Daughter", R.style.architectsdaughterStyle));
			mFonts.add(new Font("Bitter Pro", R.style.bitterproStyle));
			mFonts.add(new Font("Bodoni Moda", R.style.bodonimodaStyle));
			mFonts.add(new Font("Cabin", R.style.cabinStyle));
			mFonts.add(new Font("Courgette", R.style.courgetteStyle));
			mFonts.add(new Font("Crimson Pro", R.style.crimsonproStyle));
			mFonts.add(new Font("Dancing Script", R.style.dancingscriptStyle));
			mFonts.add(new Font("Encode Sans", R.style.encodesansStyle));
			mFonts.add(new Font("Great Vibes", R.style.greatvibesStyle));
			mFonts.add(new Font("ia Writer Quattro", R.style.iawriterquattrosStyle));
			mFonts.add(new Font("Inconsolata", R.style.inconsolataStyle));
			mFonts.add(new Font("Kaushan", R.style.kaushanStyle));
			mFonts.add(new Font("Libre Baskerville", R.style.librebaskervilleStyle));
			mFonts.add(new Font("Mattone", R.style.mattoneStyle));
			mFonts.add(new Font("Merriweather", R.style.merriweatherStyle));
			mFonts.add(new Font("Messapia", R.style.messapiaStyle));
			mFonts.add(new Font("NectoMono", R.style.nectomonoStyle));
			mFonts.add(new Font("Newsreader", R.style.newsreaderStyle));
			mFonts.add(new Font("Ruda", R.style.rudaStyle));
			mFonts.add(new Font("Saira", R.style.sairaStyle));
			mFonts.add(new Font("Source Sans Pro", R.style.sourcesansproStyle));
			mFonts.add(new Font("Space Mono", R.style.spacemonoStyle));
		}
		return FontListAdapter.mFonts;
	}
	
    /**
     * Holds a display name and the style resource id applied to sample text.
     */
    static public class Font
    {
    	public Font(String name, int style)
    	{
    		this.name = name;
    		this.style = style;
    	}
    	String name;
    	int style;
    }
 }
