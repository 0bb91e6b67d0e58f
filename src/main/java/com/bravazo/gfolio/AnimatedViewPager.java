/*
 * Adds configurable page transitions and an adjustable scroll speed to the view pager. The
 * constructor swaps the pager's private scroller for a ScrollerCustomDuration by reflection, so
 * setScrollDurationFactor can stretch swipes. The effect chosen with setTransitionEffect is
 * applied per page by transform. The static helpers map the swipe and slideshow preferences to an
 * effect, and an effect to a duration factor.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * The photo pager with the page transitions the swipeAnimation and slideshowAnimation preferences name
 * (their values are the effects' names in lower case: "normal", "normalfade", "kenburns"...).
 */
public class AnimatedViewPager extends ViewPager
{
	public enum TransitionEffect
	{
		Normal, NormalFade, KenBurns, Fade, Zoom, Depth, Cube
	}

	private TransitionEffect m_effect = TransitionEffect.Normal;
	private ScrollerCustomDuration m_scroller = null;
	private HashMap<Integer, View> m_views = new HashMap<Integer, View>();

	public AnimatedViewPager(Context context)
	{
		super(context);
		try
		{
			// These are private ViewPager fields. If either is missing or the swap fails,
			// m_scroller stays null and the pager keeps its default scroller and speed.
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			m_scroller = new ScrollerCustomDuration(context, (Interpolator)interpolator.get(null));
			scroller.set(this, m_scroller);
		}
		catch (Throwable t)
		{
			Log.e(Constants.LOG_TAG, "Could not set the pager's scroller", t);
		}
	}

	public static TransitionEffect getSwipeTransition(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getTransition(prefs.getString("swipeAnimation", "normal"));
	}

	public static TransitionEffect getSlideshowTransition(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return getTransition(prefs.getString("slideshowAnimation", "normalfade"));
	}

	private static TransitionEffect getTransition(String value)
	{
		for (TransitionEffect effect : TransitionEffect.values())
		{
			// The match ignores case, so "kenburns" matches KenBurns. An unknown or null value
			// falls back to Normal.
			if (effect.name().equalsIgnoreCase(value))
				return effect;
		}
		return TransitionEffect.Normal;
	}

	/**
	 * The scroll duration factor of an effect: the plain slide keeps the pager's own speed,
	 * the others take the slower fixed duration of ScrollerCustomDuration.
	 */
	public static double getDuration(TransitionEffect effect)
	{
		if (effect == TransitionEffect.Normal)
			return 1.0;
		return 2.0;
	}

	public void setScrollDurationFactor(Context context, double factor)
	{
		if (m_scroller != null)
			m_scroller.setScrollDurationFactor(context.getResources().getDisplayMetrics().densityDpi, factor);
	}

	/**
	 * The adapter's page views by position (null when a page is destroyed).
	 */
	public void setViewForPosition(View view, int position)
	{
		if (view == null)
			m_views.remove(position);
		else
			m_views.put(position, view);
	}

	public View getViewForPosition(int position)
	{
		return m_views.get(position);
	}

	public void setTransitionEffect(TransitionEffect effect)
	{
		m_effect = effect;
		// Only Depth draws the pages last to first, so the page sliding out to the left is drawn
		// over the one shrinking in place on the right.
		setPageTransformer(effect == TransitionEffect.Depth, new PageTransformer()
		{
			@Override
			public void transformPage(View page, float position)
			{
				transform(page, position);
			}
		});
	}

	private void transform(View page, float position)
	{
		int width = page.getWidth();
		float amount = Math.min(1f, Math.abs(position));

		// Every property is reset first because pages are reused across positions and effects; a
		// value left from an earlier frame or effect would otherwise stick.
		page.setTranslationX(0);
		page.setAlpha(1);
		page.setScaleX(1);
		page.setScaleY(1);
		page.setRotationY(0);
		page.setPivotX(width / 2f);
		page.setPivotY(page.getHeight() / 2f);

		switch (m_effect)
		{
			case NormalFade:
				// The page slides as usual and fades: at position 0.25 the alpha is 0.75.
				page.setAlpha(1 - amount);
				break;
			case Fade:
			case KenBurns:
				// the pages stay in place and cross-fade
				page.setTranslationX(-position * width);
				page.setAlpha(1 - amount);
				break;
			case Zoom:
			{
				// The page shrinks to no less than 85% and fades to half. At position 0.1 the
				// scale is 0.9 and the alpha is 0.5 + 0.05 / 0.15 × 0.5 ≈ 0.67; from 0.15 on they
				// are 0.85 and 0.5.
				float scale = Math.max(0.85f, 1 - amount);
				page.setScaleX(scale);
				page.setScaleY(scale);
				page.setAlpha(0.5f + (scale - 0.85f) / 0.15f * 0.5f);
				break;
			}
			case Depth:
				// Only the page coming in from the right is changed: it is held in place, and at
				// 0.5 it has scale 0.875 and alpha 0.5. Other pages slide normally.
				if (position > 0 && position < 1)
				{
					float scale = 0.75f + 0.25f * (1 - amount);
					page.setTranslationX(-position * width);
					page.setAlpha(1 - amount);
					page.setScaleX(scale);
					page.setScaleY(scale);
				}
				break;
			case Cube:
				// The page turns about the edge next to the other page: at position -0.5 it is
				// rotated -45 degrees about its right edge.
				page.setPivotX(position < 0 ? width : 0);
				page.setRotationY(90f * Math.max(-1f, Math.min(1f, position)));
				break;
			default:
				break;
		}
	}
}
