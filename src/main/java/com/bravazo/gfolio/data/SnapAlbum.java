/*
 * Holds one album's properties in a string-keyed map and orders albums for display. Callers store
 * values under the PROP_ keys or under the marker keys checked by the is- predicates, and special
 * album ids such as ROOTPHOTOS or INTERESTING are kept under PROP_ID. compareTo first defers to
 * Bravazo.compareSequence. It then pins root photos and interestingness albums to the front, then
 * sorts by a leading number in the title, and finally by lower-cased title.
 */
package com.bravazo.gfolio.data;

import com.bravazo.gfolio.operations.Bravazo;

import java.io.Serializable;
import java.util.HashMap;

public final class SnapAlbum implements Serializable, Comparable<Object>
{
	private static final long serialVersionUID = -6405256322107778503L;

    public static final String PROP_ID = "id";
    public static final String PROP_TITLE = "title";
    public static final String PROP_DESCRIPTION = "description";
    public static final String PROP_CREATED = "createdDate";
    public static final String PROP_LASTUPDATED = "modifiedDate";
    public static final String PROP_COVERPHOTO = "coverPhoto";
    public static final String PROP_FARM = "farm";
    public static final String PROP_IMAGECOUNT = "count";
    public static final String PROP_CANUPLOAD = "can_upload";
    public static final String PROP_CATEGORY = "category";
    
    public static final String CONTACTS = "CONTACTS";
    public static final String CONTACTLIST = "CONTACTLIST";
    public static final String ROOTPHOTOS = "ROOTPHOTOS";
    public static final String PHOTOSTREAM = "PHOTOSTREAM";
    public static final String FAVORITES = "FAVORITES";
    public static final String INTERESTING = "INTERESTINGNESS"; //DONT CHANGE
    public static final String MYCOMPUTER = "MYCOMPUTER";
    public static final String VIDEOS = "VIDEOS";
    public static final String PHOTOS = "PHOTOS";
    public static final String NOSET = "NOSET";
    public static final String GROUPLIST = "GROUPLIST";
    public static final String SEARCH = "SEARCH";
    public static final String POPULAR = "POPULAR";
    
	/**
	 * Backing store for every property; put replaces any existing value for the same key, and get
	 * returns null for an absent one.
	 */
	private HashMap<String, Object> m_data = null;  
	public SnapAlbum()
	{
		m_data = new HashMap<String, Object>();
	}
	
	public void put(String name, Object value)
	{
		m_data.put(name, value);
	}
	
	public Object get(String name)
	{
		return m_data.get(name);
	}
	
	/**
	 * The album's own stored farm value wins over the argument; the argument is used only when no
	 * farm entry was put.
	 */
	public String getURL(String farm)
	{
		if (get("farm") == null)
			return "http://farm" + farm + ".static.flickr.com/";
		else
			return "http://farm" + get("farm") + ".static.flickr.com/";
	}
	
	/**
	 * True when any value was stored under the group key; the value itself is not read. The
	 * contact and search checks below work the same way.
	 */
	public boolean isGroup()
	{
		return get("group") != null;
	}
	
	public boolean isContact()
	{
		return get("contact") != null;
	}
	
	public boolean isSearch()
	{
		return get("search") != null;
	}
	
	public boolean isRootPhotos()
	{
		return ROOTPHOTOS.equals(get("id"));
	}

	@Override
	public int compareTo(Object arg0)
	{
		if (arg0 instanceof SnapAlbum)
		{
			SnapAlbum a2 = (SnapAlbum)arg0;
			// A nonzero result from the shared sequence comparison decides the order before any
			// title or id rule is applied.
			int result = Bravazo.compareSequence(this, a2);
			if (result != 0)
				return result;
			
			String title = (String)get(PROP_TITLE);
			String title2 = (String)a2.get(PROP_TITLE);
			
			// Albums lacking a title compare as equal, so neither the special-id rules nor the
			// title rules run for them.
			if (title == null || title2 == null)
				return 0;
			
			// These flags are true only when the id entry holds the constant object itself, since
			// the check is ==.
			boolean isInteresting = INTERESTING == get(PROP_ID);
			boolean isRootPhotos = ROOTPHOTOS == get(PROP_ID);
			
			// Root photos sorts ahead of anything; interestingness sorts ahead of everything
			// except root photos.
			if (isRootPhotos)
				return -1;
			if (isInteresting)
			{
				if (ROOTPHOTOS == a2.get(PROP_ID))
					return 1;
				return -1;
			}
			
			boolean isRootPhotos2 = ROOTPHOTOS == a2.get(PROP_ID);
			boolean isInteresting2 = INTERESTING == a2.get(PROP_ID);
			
			if (isRootPhotos2 || isInteresting2)
				return 1;
			
			// If both are not root or interestingness, then compare by title.
			int i_1 = getInt(title);
			int i_2 = getInt(title2);
			
			// Titles without a numeric first word fall back to case-insensitive text order. For
			// example, "2 Paris" vs "10 Rome" gives 2 < 10 and so -1, while "Paris" vs "10 Rome"
			// compares "paris" with "10 rome".
			if (i_1 == -1 || i_2 == -1)
				return title.toLowerCase().compareTo(title2.toLowerCase());
			
			if (i_1 < i_2)
				return -1;
			else if (i_1 > i_2)
				return 1;
			else
				return title.toLowerCase().compareTo(title2.toLowerCase());
		}
		return 0;
	}

	/**
	 * Returns the number before the first space, or -1 when the title is null, has no space, or
	 * its first word does not parse. "12 Days" gives 12, while "Days" and a bare "12" both give
	 * -1.
	 */
	private static int getInt(String title) 
	{
		if (title == null)
			return -1;
		int spacePos = title.indexOf(' ');
		if (spacePos != -1)
		{
			String first = title.substring(0, spacePos);
			try
			{
				return new Integer(first);
			}
			catch(Throwable t)
			{
			}
		}
		return -1;
	}

    /**
     * Sort mode codes; nothing in this class reads them.
     */
    public static final int SORT_NAME = 0;
    public static final int SORT_DATE_TAKEN = 1;
    public static final int SORT_LAST_MODIFIED = 2;
    public static final int SORT_FILESIZE = 3;
    public static final int SORT_FILENAME = 4;
    public static final int SORT_FILETYPE = 5;
    public static final int SORT_DATE_CREATED = 6;
}
