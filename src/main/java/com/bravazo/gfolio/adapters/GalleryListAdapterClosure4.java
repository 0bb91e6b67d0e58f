package com.bravazo.gfolio.adapters;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bravazo.gfolio.ViewHolder;

class GalleryListAdapterClosure4 implements MediaPlayer.OnCompletionListener {
	final GalleryListAdapter adapter;
	final FrameLayout layout;
	final VideoView video; 
	final TextView text;
	final View progress;
	final View view;
	final View imageView;
	final ViewHolder tag;

	GalleryListAdapterClosure4(GalleryListAdapter adapter, FrameLayout layout, VideoView video, TextView text, View progress, View view, View imageView, ViewHolder tag) {
		this.adapter = adapter;  
		this.layout = layout;
		this.video = video;
		this.text = text;
		this.progress = progress;
		this.view = view;
		this.imageView = imageView;
		this.tag = tag;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
        layout.removeView(video);
        text.setVisibility(View.GONE);
        if (progress != null)
        	progress.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        if (tag.m_webView != null)
        	tag.m_webView.setVisibility(View.VISIBLE);
        if (adapter.getParent() != null)
        	adapter.getParent().videoCompleted();
	}
}
