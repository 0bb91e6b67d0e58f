/*
 * Lets a PreferenceActivity use the AppCompat toolbar and widgets. It forwards lifecycle calls,
 * content views, menu inflation, title changes and menu invalidation to one AppCompatDelegate,
 * which getDelegate creates lazily. The content-view overrides route through the delegate so the
 * layout lands in its decor and the support action bar can be attached there.
 */
package com.bravazo.gfolio;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * A PreferenceActivity with the AppCompat action bar (toolbar), through an AppCompatDelegate.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity
{
	private AppCompatDelegate m_delegate = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The view factory has to be installed before super.onCreate inflates anything, so
		// inflated widgets get their AppCompat versions.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar()
	{
		return getDelegate().getSupportActionBar();
	}

	public void setSupportActionBar(Toolbar toolbar)
	{
		getDelegate().setSupportActionBar(toolbar);
	}

	/**
	 * Shows the up arrow; the subclasses finish on android.R.id.home.
	 */
	public void enableBackButton()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return getDelegate().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID)
	{
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		getDelegate().onStart();
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		// Keeps the toolbar's title in step with setTitle calls on the activity.
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		// Sent to the delegate so the support action bar's menu is rebuilt.
		getDelegate().invalidateOptionsMenu();
	}

	public AppCompatDelegate getDelegate()
	{
		// No callback is passed, so the delegate reports no action-mode events back to this
		// activity.
		if (m_delegate == null)
			m_delegate = AppCompatDelegate.create(this, null);
		return m_delegate;
	}
}
