// Stands in for ExoPlayer 2.11's ExoPlayerFactory (removed before the served 2.14.2): hands on to SimpleExoPlayer.Builder.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory
{
	private ExoPlayerFactory()
	{
	}

	public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector)
	{
		return new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build();
	}

	public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector, LoadControl loadControl)
	{
		return new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).setLoadControl(loadControl).build();
	}
}
