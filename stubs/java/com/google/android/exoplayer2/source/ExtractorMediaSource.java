// Stands in for ExoPlayer 2.11's ExtractorMediaSource (removed before the served 2.14.2): its Factory hands on to
// ProgressiveMediaSource.Factory, the class that replaced it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource
{
	private ExtractorMediaSource()
	{
	}

	public static final class Factory
	{
		private final DataSource.Factory m_dataSourceFactory;
		private ExtractorsFactory m_extractorsFactory = new DefaultExtractorsFactory();

		public Factory(DataSource.Factory dataSourceFactory)
		{
			m_dataSourceFactory = dataSourceFactory;
		}

		public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory)
		{
			m_extractorsFactory = extractorsFactory;
			return this;
		}

		/**
		 * Returns a ProgressiveMediaSource here, where ExoPlayer 2.11 returns an
		 * ExtractorMediaSource.
		 */
		public ProgressiveMediaSource createMediaSource(Uri uri)
		{
			return new ProgressiveMediaSource.Factory(m_dataSourceFactory, m_extractorsFactory).createMediaSource(MediaItem.fromUri(uri));
		}
	}
}
