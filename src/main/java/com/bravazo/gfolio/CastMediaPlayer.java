/*
 * Adapts the static playback calls of CastActivity to MediaController's player interface, so a
 * standard MediaController can drive the cast session; buffering is always reported full, pause
 * and both seek directions are always allowed, and the audio session id is always 0.
 */
package com.bravazo.gfolio;

import android.widget.MediaController;

public class CastMediaPlayer implements MediaController.MediaPlayerControl
{
	CastActivity        mActivity = null;

	public CastMediaPlayer(CastActivity activity)
	{
		mActivity = activity;
	}
	
	@Override
	public void start()
	{
		CastActivity.castPlay();
	}

	@Override
	public void pause()
	{
		CastActivity.castPause();
	}

	@Override
	public int getDuration()
	{
		// The long value is narrowed to int by a plain cast.
		return (int)CastActivity.getDuration();
	}

	@Override
	public int getCurrentPosition()
	{
		return (int)CastActivity.getStreamPosition();
	}

	@Override
	public void seekTo(int pos)
	{
		CastActivity.seek(pos);
	}

	@Override
	public boolean isPlaying()
	{
		return CastActivity.isPlaying();
	}

	@Override
	public int getBufferPercentage()
	{
		return 100;
	}

	@Override
	public boolean canPause()
	{
		return true;
	}

	@Override
	public boolean canSeekBackward()
	{
		return true;
	}

	@Override
	public boolean canSeekForward()
	{
		return true;
	}

	@Override
    public int getAudioSessionId()
	{
		return 0;
	}
}
