// Stands in for jaiselrahman FilePicker's MediaFile (com.github.jaiselrahman:FilePicker, not served here):
// one picked file (MediaStore id, name, content uri, size, duration, date, size in pixels, mime type, bucket,
// MediaStore media type), handed back by FilePickerActivity and stored by SettingsMusicActivity.
package com.jaiselrahman.filepicker.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one picked media file's fields behind plain getters and setters and carries them across a
 * Parcel. The Parcel constructor reads the fields in exactly the order writeToParcel writes them,
 * so any field added or moved must change both methods together, or every later value is read into
 * the wrong field.
 */
public class MediaFile implements Parcelable
{
	private long m_id;
	private String m_name;
	private Uri m_uri;
	private Uri m_thumbnail;
	private long m_size;
	private long m_duration;
	private long m_date;
	private long m_height;
	private long m_width;
	private String m_mimeType;
	private String m_bucketId;
	private String m_bucketName;
	private int m_mediaType;

	public MediaFile()
	{
	}

	protected MediaFile(Parcel in)
	{
		m_id = in.readLong();
		m_name = in.readString();
		m_uri = in.readParcelable(Uri.class.getClassLoader());
		m_thumbnail = in.readParcelable(Uri.class.getClassLoader());
		m_size = in.readLong();
		m_duration = in.readLong();
		m_date = in.readLong();
		m_height = in.readLong();
		m_width = in.readLong();
		m_mimeType = in.readString();
		m_bucketId = in.readString();
		m_bucketName = in.readString();
		m_mediaType = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeLong(m_id);
		dest.writeString(m_name);
		dest.writeParcelable(m_uri, flags);
		dest.writeParcelable(m_thumbnail, flags);
		dest.writeLong(m_size);
		dest.writeLong(m_duration);
		dest.writeLong(m_date);
		dest.writeLong(m_height);
		dest.writeLong(m_width);
		dest.writeString(m_mimeType);
		dest.writeString(m_bucketId);
		dest.writeString(m_bucketName);
		dest.writeInt(m_mediaType);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<MediaFile> CREATOR = new Creator<MediaFile>()
	{
		@Override
		public MediaFile createFromParcel(Parcel in)
		{
			return new MediaFile(in);
		}

		@Override
		public MediaFile[] newArray(int size)
		{
			return new MediaFile[size];
		}
	};

	public long getId()
	{
		return m_id;
	}

	public void setId(long id)
	{
		m_id = id;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	public Uri getUri()
	{
		return m_uri;
	}

	public void setUri(Uri uri)
	{
		m_uri = uri;
	}

	public Uri getThumbnail()
	{
		return m_thumbnail;
	}

	public void setThumbnail(Uri thumbnail)
	{
		m_thumbnail = thumbnail;
	}

	public long getSize()
	{
		return m_size;
	}

	public void setSize(long size)
	{
		m_size = size;
	}

	public long getDuration()
	{
		return m_duration;
	}

	public void setDuration(long duration)
	{
		m_duration = duration;
	}

	public long getDate()
	{
		return m_date;
	}

	public void setDate(long date)
	{
		m_date = date;
	}

	public long getHeight()
	{
		return m_height;
	}

	public void setHeight(long height)
	{
		m_height = height;
	}

	public long getWidth()
	{
		return m_width;
	}

	public void setWidth(long width)
	{
		m_width = width;
	}

	public String getMimeType()
	{
		return m_mimeType;
	}

	public void setMimeType(String mimeType)
	{
		m_mimeType = mimeType;
	}

	public String getBucketId()
	{
		return m_bucketId;
	}

	public void setBucketId(String bucketId)
	{
		m_bucketId = bucketId;
	}

	public String getBucketName()
	{
		return m_bucketName;
	}

	public void setBucketName(String bucketName)
	{
		m_bucketName = bucketName;
	}

	public int getMediaType()
	{
		return m_mediaType;
	}

	public void setMediaType(int mediaType)
	{
		m_mediaType = mediaType;
	}
}
