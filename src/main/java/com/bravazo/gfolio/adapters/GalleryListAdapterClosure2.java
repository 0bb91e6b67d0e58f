package com.bravazo.gfolio.adapters;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;

class GalleryListAdapterClosure2 implements MediaPlayer.OnPreparedListener {
	final GalleryListAdapter adapter;
	final TextView text;
	final View progress;
	final SharedPreferences prefs;
	final MediaController mediaController;
	
	GalleryListAdapterClosure2(GalleryListAdapter adapter, TextView text, View progress, SharedPreferences prefs, MediaController mediaController) {
		this.adapter = adapter;
		this.text = text;
		this.progress = progress;
		this.prefs = prefs;
		this.mediaController = mediaController;
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		text.setVisibility(View.GONE);
		if (progress != null)
			progress.setVisibility(View.GONE);
		if (adapter.getParent() != null && adapter.getParent().isSlideshow() && prefs.getBoolean("muteVideos", true)) {
			mediaPlayer.setVolume(0, 0);
		}
		mediaController.hide();
	}
}
