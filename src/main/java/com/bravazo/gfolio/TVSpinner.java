/*
 * A Spinner whose click can be taken over: once a listener is set through setMyOnClickListener,
 * performClick calls that listener instead of the normal Spinner behaviour; without one, it
 * behaves as a plain Spinner.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

public class TVSpinner extends Spinner
{
    /**
     * Null by default, which leaves performClick with the normal Spinner behaviour.
     */
    private View.OnClickListener mMyClickListener;

    public TVSpinner(Context context)
    {
		super(context);
	}

	public TVSpinner(Context context, int mode)
	{
		super(context, mode);
	}

	public TVSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public TVSpinner(Context context, AttributeSet attrs, int defStyle, int mode)
	{
		super(context, attrs, defStyle, mode);
	}

	public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode)
	{
		super(context, attrs, defStyleAttr, defStyleRes, mode);
	}

	public TVSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme)
	{
		super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
	}

	public void setMyOnClickListener(View.OnClickListener l)
    {
        mMyClickListener = l;
    }

    @Override
    public boolean performClick()
    {
        // When set, this listener replaces the default click handling entirely, and the click is
        // reported as handled.
        if (mMyClickListener != null)
        {
            mMyClickListener.onClick(this);
            return true;
        }
        else
        {
            return super.performClick();
        }
    }

}
