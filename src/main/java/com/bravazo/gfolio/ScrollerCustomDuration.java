package com.bravazo.gfolio;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ScrollerCustomDuration extends Scroller {
    /**
     * At the default 1.0, startScroll keeps the caller's duration until setScrollDurationFactor is
     * called.
     */
    private double mScrollFactor = 1.0;
    private int mDPI = 1;
    private Context mContext = null;
    
    /**
     * Create a Scroller with the default interpolator.
     * 
     * @param context
     */
    public ScrollerCustomDuration(Context context) {
    	super(context);
    	mContext = context;
    }

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used.
     * 
     * @param context
     * @param interpolator
     */
    public ScrollerCustomDuration(Context context, Interpolator interpolator) {
    	super(context, interpolator);
    	mContext = context;
    }

    /**
     * Create a Scroller with the specified interpolator. If the interpolator is
     * null, the default (viscous) interpolator will be used. Specify whether or
     * not to support progressive "flywheel" behavior in flinging.
     * 
     * @param interpolator
     */
    public ScrollerCustomDuration(Context context, Interpolator interpolator, boolean flywheel) {
    	super(context, interpolator, flywheel);
    	mContext = context;
    }

    /**
     * Only scrollFactor changes the scroll behaviour, through the 1.1 threshold in startScroll.
     */
    public void setScrollDurationFactor(int DPI, double scrollFactor) {
        mScrollFactor = scrollFactor;
        mDPI = DPI;
    }

    /**
     * Factors below 1.1 pass the caller's duration through unchanged. Any factor of 1.1 or more
     * gives exactly 600 ms, so 1.5 and 3.0 scroll at the same speed.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
    	// Larger factors use a fixed, slower duration
    	if (mScrollFactor < 1.1)
    		super.startScroll(startX, startY, dx, dy, duration);
    	else
    		super.startScroll(startX, startY, dx, dy, 600);
    }
}
