// Stands in for jaiselrahman FilePicker's Configurations (com.github.jaiselrahman:FilePicker, not served here):
// what FilePickerActivity lists (audio, images, videos, other files with given suffixes), how many may be
// chosen, and which files start out chosen.
package com.jaiselrahman.filepicker.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.jaiselrahman.filepicker.model.MediaFile;

import java.util.ArrayList;

public class Configurations implements Parcelable
{
	private boolean m_checkPermission;
	private boolean m_showAudios;
	private boolean m_showImages;
	private boolean m_showVideos;
	private boolean m_showFiles;
	private int m_maxSelection;
	private boolean m_skipZeroSizeFiles;
	private boolean m_ignoreHiddenFile;
	private String[] m_suffixes;
	private ArrayList<MediaFile> m_selectedMediaFiles;

	private Configurations(Builder builder)
	{
		m_checkPermission = builder.m_checkPermission;
		m_showAudios = builder.m_showAudios;
		m_showImages = builder.m_showImages;
		m_showVideos = builder.m_showVideos;
		m_showFiles = builder.m_showFiles;
		m_maxSelection = builder.m_maxSelection;
		m_skipZeroSizeFiles = builder.m_skipZeroSizeFiles;
		m_ignoreHiddenFile = builder.m_ignoreHiddenFile;
		m_suffixes = builder.m_suffixes;
		m_selectedMediaFiles = builder.m_selectedMediaFiles;
	}

	protected Configurations(Parcel in)
	{
		m_checkPermission = in.readInt() != 0;
		m_showAudios = in.readInt() != 0;
		m_showImages = in.readInt() != 0;
		m_showVideos = in.readInt() != 0;
		m_showFiles = in.readInt() != 0;
		m_maxSelection = in.readInt();
		m_skipZeroSizeFiles = in.readInt() != 0;
		m_ignoreHiddenFile = in.readInt() != 0;
		m_suffixes = in.createStringArray();
		m_selectedMediaFiles = in.createTypedArrayList(MediaFile.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(m_checkPermission ? 1 : 0);
		dest.writeInt(m_showAudios ? 1 : 0);
		dest.writeInt(m_showImages ? 1 : 0);
		dest.writeInt(m_showVideos ? 1 : 0);
		dest.writeInt(m_showFiles ? 1 : 0);
		dest.writeInt(m_maxSelection);
		dest.writeInt(m_skipZeroSizeFiles ? 1 : 0);
		dest.writeInt(m_ignoreHiddenFile ? 1 : 0);
		dest.writeStringArray(m_suffixes);
		dest.writeTypedList(m_selectedMediaFiles);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public static final Creator<Configurations> CREATOR = new Creator<Configurations>()
	{
		@Override
		public Configurations createFromParcel(Parcel in)
		{
			return new Configurations(in);
		}

		@Override
		public Configurations[] newArray(int size)
		{
			return new Configurations[size];
		}
	};

	public boolean isCheckPermission()
	{
		return m_checkPermission;
	}

	public boolean isShowAudios()
	{
		return m_showAudios;
	}

	public boolean isShowImages()
	{
		return m_showImages;
	}

	public boolean isShowVideos()
	{
		return m_showVideos;
	}

	public boolean isShowFiles()
	{
		return m_showFiles;
	}

	/** -1: no limit. */
	public int getMaxSelection()
	{
		return m_maxSelection;
	}

	public boolean isSkipZeroSizeFiles()
	{
		return m_skipZeroSizeFiles;
	}

	public boolean isIgnoreHiddenFile()
	{
		return m_ignoreHiddenFile;
	}

	public String[] getSuffixes()
	{
		return m_suffixes;
	}

	public ArrayList<MediaFile> getSelectedMediaFiles()
	{
		return m_selectedMediaFiles;
	}

	public static class Builder
	{
		private boolean m_checkPermission = false;
		private boolean m_showAudios = false;
		private boolean m_showImages = true;
		private boolean m_showVideos = true;
		private boolean m_showFiles = false;
		private int m_maxSelection = -1;
		private boolean m_skipZeroSizeFiles = true;
		private boolean m_ignoreHiddenFile = true;
		private String[] m_suffixes = new String[0];
		private ArrayList<MediaFile> m_selectedMediaFiles = new ArrayList<MediaFile>();

		public Builder setCheckPermission(boolean checkPermission)
		{
			m_checkPermission = checkPermission;
			return this;
		}

		public Builder setShowAudios(boolean showAudios)
		{
			m_showAudios = showAudios;
			return this;
		}

		public Builder setShowImages(boolean showImages)
		{
			m_showImages = showImages;
			return this;
		}

		public Builder setShowVideos(boolean showVideos)
		{
			m_showVideos = showVideos;
			return this;
		}

		public Builder setShowFiles(boolean showFiles)
		{
			m_showFiles = showFiles;
			return this;
		}

		/** The stand-in picker has no camera: only false is meaningful. */
		public Builder enableImageCapture(boolean imageCapture)
		{
			return this;
		}

		public Builder setMaxSelection(int maxSelection)
		{
			m_maxSelection = maxSelection;
			return this;
		}

		public Builder setSkipZeroSizeFiles(boolean skipZeroSizeFiles)
		{
			m_skipZeroSizeFiles = skipZeroSizeFiles;
			return this;
		}

		public Builder setIgnoreHiddenFile(boolean ignoreHiddenFile)
		{
			m_ignoreHiddenFile = ignoreHiddenFile;
			return this;
		}

		public Builder setSuffixes(String... suffixes)
		{
			m_suffixes = suffixes;
			return this;
		}

		public Builder setSelectedMediaFiles(ArrayList<MediaFile> selectedMediaFiles)
		{
			m_selectedMediaFiles = selectedMediaFiles;
			return this;
		}

		public Configurations build()
		{
			return new Configurations(this);
		}
	}
}
