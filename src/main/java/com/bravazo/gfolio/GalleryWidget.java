/*
 * A pager of gallery items that sends each touch first to the current page's ZoomImageView, then
 * to a gesture detector, and only then to the pager's own swiping. Single taps go to the activity,
 * long presses open the context menu, and double taps switch between 2x zoom at the tap point and
 * a reset. A zoomed or waiting image that is not animating absorbs taps and long presses. On TV
 * devices, D-pad and media keys are offered to the activity before the pager. The selection
 * helpers map gallery-style calls onto the pager's current item and its GalleryPagerAdapter.
 */
package com.bravazo.gfolio;

import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.bravazo.gfolio.adapters.GalleryPagerAdapter;
import com.bravazo.gfolio.operations.Bravazo;

public class GalleryWidget extends AnimatedViewPager
{
	public static final int ID_WEBVIEW = 999990;

	private GalleryActivity m_activity = null;
	private GestureDetector mGestureDetector = null;

	public GalleryWidget(GalleryActivity activity)
	{
		super(activity);
		m_activity = activity;

		mGestureDetector = new GestureDetector(m_activity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// The page view is found by an id equal to its position, and the cast assumes that
				// view is a ZoomImageView.
				ZoomImageView zv = (ZoomImageView) findViewById(getCurrentItem());

				// a zoomed or waiting image consumes the tap
				if (zv != null && !zv.isAnimating() && (zv.isZooming() || zv.isWaiting())) {
					return true;
				}

				m_activity.onSingleTapUp();
				return super.onSingleTapUp(e);
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				ZoomImageView zv = (ZoomImageView) findViewById(getCurrentItem());

				// Same rule as for single taps: no context menu while the image is zoomed or
				// waiting, unless it is animating.
				if (zv != null && !zv.isAnimating() && (zv.isZooming() || zv.isWaiting())) {
					return;
				}
				performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				showContextMenu();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// Returning false leaves double taps unhandled on Amazon TV.
				if (Constants.AMAZON_TV) {
					return false;
				}
				ZoomImageView zv = (ZoomImageView) findViewById(getCurrentItem());
				if (zv != null) {
					// A double tap during an animation is consumed without starting another zoom.
					if (zv.isAnimating()) {
						return true;
					} else if (zv.isZooming()) {
						zv.resetZoom();
					} else {
						zv.zoom(2.0F, e.getX(), e.getY());
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// While a view with ID_WEBVIEW is present, the pager never intercepts, so the web view
		// receives its own drag gestures.
		View webView = findViewById(ID_WEBVIEW);
		if (webView != null)
			return false;

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		View currentView = getSelectedView();
		// The page's tag carries its ZoomImageView; pages without one skip zoom and gesture
		// handling and go straight to the pager.
		if (currentView != null && currentView.getTag() instanceof ZoomImageView) {
			ZoomImageView zv = (ZoomImageView) currentView.getTag();
			if (zv != null) {
				if (zv.onTouchEvent(event))
					return true;
			}
			// The gesture detector only sees events that the zoom view did not consume.
			if (mGestureDetector.onTouchEvent(event))
				return true;
		}
		return super.onTouchEvent(event);
	}

	/***
	 * Handle keypresses (potentially) from TV
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		if (Constants.AMAZON_TV || SDKHelper.isTV(m_activity)) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					// An unhandled key has no break here, so it falls through to default and is
					// then offered to the pager.
					if (m_activity.onKeyDown(keyCode, event))
					{
						handled = true;
						break;
					}
				default:
					break;
			}
			if (!handled)
				handled = super.onKeyDown(keyCode, event);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public View getSelectedView()
	{
		if (getGalleryPagerAdapter() != null)
			return getGalleryPagerAdapter().getCurrentView();
		return null;
	}

	public Object getSelectedItem()
	{
		if (getGalleryPagerAdapter() == null)
			return null;

		try {
			// Errors from the list adapter, such as a position out of range, are logged and return
			// null.
			return getGalleryPagerAdapter().getListAdapter().getItem(getCurrentItem());
		} catch (Throwable t) {
			Bravazo.log("", t);
			return null;
		}
	}

	public int getSelectedItemPosition()
	{
		return getCurrentItem();
	}

	public void setSelection(int position)
	{
		setCurrentItem(position, true);
	}

	public void setSelection(int position, boolean animated)
	{
		setCurrentItem(position, animated);
	}

	public int getCount()
	{
		// Assumes an adapter has been set; with none, this dereferences null.
		return getAdapter().getCount();
	}

	public GalleryPagerAdapter getGalleryPagerAdapter()
	{
		// The cast fails if the adapter is any other PagerAdapter type.
		return (GalleryPagerAdapter) getAdapter();
	}
}
