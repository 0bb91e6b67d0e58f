package com.bravazo.gfolio.adapters;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

class GalleryListAdapterClosure3 implements MediaPlayer.OnErrorListener {
	final GalleryListAdapter adapter;
	final TextView text;
	final View progress;
	final View view;
	final View imageView;
	
	GalleryListAdapterClosure3(GalleryListAdapter adapter, TextView text, View progress, View view, View imageView) {
		this.adapter = adapter;
		this.text = text;
		this.progress = progress;
		this.view = view;
		this.imageView = imageView;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		text.setVisibility(View.GONE);
		if (progress != null)
			progress.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.VISIBLE);
		if (adapter.getParent() != null && adapter.getParent().isSlideshow()) {
			adapter.getParent().videoCompleted();
			return true;
		}
		return false;
	}

}
