/*
 * Holds one photo or video's properties in a string-keyed map and defines how images are ordered.
 * compareTo picks one of four orders. A global Constants.fotoFolio flag forces plain string order
 * on modifiedDate; otherwise the per-instance flags from setSortAlpha and setSortModified choose
 * description order or newest-modified first. The default order uses the capture date taken from
 * the imageMediaMetadata JSON. That default path also writes modifiedDate on both images, so later
 * comparisons and readers see the normalised capture date.
 */
package com.bravazo.gfolio.data;

import android.content.Context;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SnapImage implements Serializable, Comparable<Object>
{
	private static final long serialVersionUID = -5131119271270588834L;
	
    public static final String PROP_TAGS = "tags";
    public static final String PROP_URL = "url";
    public static final String PROP_THUMBNAIL = "thumbnail";
    public static final String PROP_USER = "user";
    public static final String PROP_SOURCE = "source";
    public static final String PROP_ID = "id";
    public static final String PROP_TINYURL = "url_sq";
    public static final String PROP_SECRET = "secret";
    public static final String PROP_WIDTH = "w";
    public static final String PROP_HEIGHT = "h";
    public static final String PROP_DATE_CREATED = "createdDate";
    public static final String PROP_LARGEURL = "url_l";
    public static final String PROP_CAPTION = "description";
    public static final String PROP_DESCRIPTION = "description2";
    public static final String PROP_ALBUMINDEX = "aindex";
    public static final String PROP_SLIDESHOWPOSITION = "tindex";
    public static final String PROP_FORMAT = "type";
    public static final String PROP_CANDELETE = "can_delete";
    public static final String FORMAT_MP4 = "video";
    public static final String FORMAT_JPG = "photo";
    public static final String FORMAT_FOLDER = "folder";
    
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_THUMBNAIL = "album";
    
    /**
     * Two static parsers shared by all instances: the first reads capture dates in EXIF style, the
     * second reads and writes the modifiedDate strings.
     */
    private static SimpleDateFormat m_dateTakenParser = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    private static SimpleDateFormat m_dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	
    /**
     * Only the receiver's flags are consulted in compareTo, so images sorted together need the
     * same settings to get one consistent order; sortAlpha wins when both are true.
     */
    private boolean m_sortModified = false;
    private boolean m_sortAlpha = false;
    
	private HashMap<String, Object> m_data = null;  
    public SnapImage()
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
	
	public void setSortModified(boolean sortModified)
	{
		m_sortModified = sortModified;
	}
	
	public void setSortAlpha(boolean sortAlpha)
	{
		m_sortAlpha = sortAlpha;
	}
	
	/**
	 * The thumbnail type returns the thumbnail entry; any other type, including null, returns the
	 * main url. The context argument is not read.
	 */
	public String getURLForType(Context context, String type)
	{
		if (TYPE_THUMBNAIL.equals(type))
		{
			String url = (String)get(PROP_THUMBNAIL);
			return url;
		}
		else
		{
			String url = (String)get(PROP_URL);
			return url;
		}
	}
	
	/**
	 * Two images are equal when their id entries are equal strings. The argument must be a
	 * SnapImage and this image must have a non-null id, or a ClassCastException or
	 * NullPointerException follows.
	 */
	public boolean equals(Object o)
	{
		SnapImage image2 = (SnapImage)o;
		boolean eq = ((String)get(PROP_ID)).equals((String)image2.get(PROP_ID));
		return eq;
	}
	
	public int compareTo(Object arg0)
	{
		// Ascending plain string order on modifiedDate, with a missing date sorting first.
		if (Constants.fotoFolio)
		{
			String date1 = (String)get("modifiedDate");
			String date2 = (String)((SnapImage)arg0).get("modifiedDate");
			
			if (date1 != null && date2 != null)
				return date1.compareTo(date2);
			else if (date1 == null && date2 != null)
				return -1;
			else if (date1 != null && date2 == null)
				return 1;
			
			return 0;
		}
		if (m_sortAlpha)
		{
			String desc1 = (String)get("description");
			String desc2 = (String)((SnapImage)arg0).get("description");

			if (desc1 != null && desc2 != null)
			{
				// Case-insensitive order comes first, with case-sensitive order breaking ties, so
				// "apple" precedes "Banana", and "Apple" precedes "apple".
				int x = desc1.toLowerCase().compareTo(desc2.toLowerCase());
				if (x == 0)
					return desc1.compareTo(desc2);
				else
					return x;
			}
			else if (desc1 == null && desc2 != null)
				return -1;
			else if (desc1 != null && desc2 == null)
				return 1;

			return 0;
		}
		else if (m_sortModified)
		{
			// A missing date sorts ahead of any dated image, and a date that fails to parse makes
			// the pair compare equal.
			String lastUpdated1 = (String)get("modifiedDate");
			String lastUpdated2 = (String)((SnapImage)arg0).get("modifiedDate");
			
			if (lastUpdated1 != null && lastUpdated2 != null)
			{
				try
				{
					Date date1 = m_dateParser.parse(lastUpdated1);
					Date date2 = m_dateParser.parse(lastUpdated2);
					
					// The arguments are reversed so that later timestamps sort first, giving
					// newest-first order.
					return date2.compareTo(date1);
				}
				catch(ParseException e)
				{
					Bravazo.log("", e);
					return 0;
				}
			}
			else if (lastUpdated1 == null && lastUpdated2 != null)
				return -1;
			else if (lastUpdated1 != null && lastUpdated2 == null)
				return 1;
			
			return 0;
		}
		else
		{
			try
			{
				String imageMediaMetadata1 = (String)get("imageMediaMetadata");
				String imageMediaMetadata2 = (String)((SnapImage)arg0).get("imageMediaMetadata");
				
				// Each image must hold its metadata as a JSON string with a "date" field; a
				// missing value or field throws and drops to the modifiedDate fallback below.
				JSONObject imageMediaMetadata = new JSONObject(imageMediaMetadata1);
				JSONObject imageMediaMetadata_2 = new JSONObject(imageMediaMetadata2);
				
				String dateTaken1 = imageMediaMetadata.getString("date");
				String dateTaken2 = imageMediaMetadata_2.getString("date");
				
				if (dateTaken1 != null && dateTaken2 != null)
				{
					try
					{
						Date date1 = m_dateTakenParser.parse(dateTaken1);
						Date date2 = m_dateTakenParser.parse(dateTaken2);
						
						// Side effect: both images get modifiedDate rewritten from the capture
						// date. For example, "2020:05:01 10:00:00" becomes
						// "2020-05-01T10:00:00.000Z", where the Z is a literal character and the
						// time stays in the formatter's default zone.
						put("modifiedDate", m_dateParser.format(date1));
						((SnapImage)arg0).put("modifiedDate", m_dateParser.format(date2));
						return date2.compareTo(date1);
					}
					catch(ParseException e)
					{
						// A capture date that fails to parse falls through to the modifiedDate
						// comparison rather than returning.
						Bravazo.log("", e);
					}
				}
			}
			catch(Throwable t)
			{
				Bravazo.log("", t);
			}
			
			// Fallback when the metadata is absent or unparsable: the same newest-first rule as
			// the modified sort, with undated images first.
			String lastUpdated1 = (String)get("modifiedDate");
			String lastUpdated2 = (String)((SnapImage)arg0).get("modifiedDate");
			
			if (lastUpdated1 != null && lastUpdated2 != null)
			{
				try
				{
					Date date1 = m_dateParser.parse(lastUpdated1);
					Date date2 = m_dateParser.parse(lastUpdated2);
					
					return date2.compareTo(date1);
				}
				catch(ParseException e)
				{
					Bravazo.log("", e);
					return 0;
				}
			}
			else if (lastUpdated1 == null && lastUpdated2 != null)
				return -1;
			else if (lastUpdated1 != null && lastUpdated2 == null)
				return 1;
			
			return 0;
		}
	}
}
