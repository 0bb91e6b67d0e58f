/*
 * Base screen for album grids: subclasses supply displayIntroDialog and launchAsyncLoad, and
 * everything else is shared. onCreate inflates the layout, takes the account from the "account"
 * extra to obtain m_bravazo, wires item clicks and the pull-to-refresh gesture, then calls
 * populateList. Each load shows a modal progress dialog held in m_progressDialog; stopProgress
 * dismisses it and clears the swipe spinner, and setProgress lets another object hand in a
 * replacement dialog. Tapping an album opens ThumbnailActivity for it, and a refresh reruns the
 * load with force set.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.util.List;

abstract public class BaseGroupActivity extends Activity implements IProgress, IRefresh, AdapterView.OnItemClickListener
{
	public List<Account>  m_accounts = null;
	public Bravazo      m_bravazo = null;
	public MaterialDialog    m_progressDialog = null;
	/**
	 * Gates getAlbums: while this is false it returns null even when m_albums has been filled.
	 */
	public boolean       m_albumLaunch = false;
	public SnapAlbum[]    m_albums = null;
	/**
	 * Assigned in onCreate; stopProgress and onResume dereference it, so both depend on onCreate
	 * having run first.
	 */
	private SwipeRefreshLayout mSwipeLayout;


	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		configView();

		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

        // m_bravazo must be set before populateList below, since launchAlbum and onSearchRequested
        // read the account back from it.
        m_bravazo = Bravazo.getInstance(this, (Account)getIntent().getSerializableExtra("account"));
		getListView().setOnItemClickListener(this);
		getListView().setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(getListView(), getResources().getColor(R.color.accent));
        registerForContextMenu(getListView());

		// Runs last so the click listener and swipe layout are already in place when loading
		// starts.
		populateList();
    }
    public void configView()
    {
        WindowManager       wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics  metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        findViewById(R.id.grid).setVisibility(View.VISIBLE);
    }
    /**
     * Looks the view up by id on each call; typing it as AbsListView lets the layout use either a
     * grid or a list.
     */
    public AbsListView getListView()
    {
        WindowManager       wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics  metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return (AbsListView)findViewById(R.id.grid);
    }


    public ListAdapter getListAdapter()
    {
        return getListView().getAdapter();
    }

    public void setListAdapter(ListAdapter adapter)
	{
		getListView().setAdapter(adapter);
	}

    public void checkDialog()
    {
    }

    abstract public void displayIntroDialog();

	public void populateList()
    {
        displayIntroDialog();
        populateList(false);
    }

    public void populateList(boolean force)
    {
        // Dismisses any dialog still showing before the field is overwritten, so two loads in a
        // row do not leave an earlier dialog on screen.
        stopProgress();
        m_progressDialog = MyProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.loading), true, false);
        launchAsyncLoad(force);
    }

    abstract public void launchAsyncLoad(boolean force);

    public SnapAlbum[] getAlbums()
    {
        if (m_albumLaunch)
           return m_albums;
        return null;
    }

	/**
	 * With no dialog stored this does nothing, which also leaves the swipe spinner as it is.
	 */
	@Override
    public void stopProgress()
    {
    	Bravazo.log("SelectAlbumActivity::stopProgress " + m_progressDialog);
        if (m_progressDialog != null)
        {
            try
            {
				mSwipeLayout.setRefreshing(false);
                m_progressDialog.dismiss();
            }
            catch (Exception e) 
            {
                // A failing dismiss is only printed; the field is still cleared below, so later
                // calls do nothing.
                e.printStackTrace();
            }
            m_progressDialog = null;
        }
    }
	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
    	Bravazo.log("SelectAlbumActivity::set progressDialog " + m_progressDialog);
		m_progressDialog = progressDialog;
	}
    @Override
    protected void onPause()
    {
        stopProgress();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Read on each resume so a change to the "swipeToRefresh" setting, true when unset,
		// applies as soon as the user returns.
		mSwipeLayout.setEnabled(prefs.getBoolean("swipeToRefresh", true));

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void launchAlbum(SnapAlbum album)
    {
         Intent result = null;
         result = new Intent();
         result.setClass(this, ThumbnailActivity.class);
         result.putExtra("account", m_bravazo.getAccount());
         result.putExtra("album", album);
         // Request code 202; onActivityResult only forwards to super, so the result is not acted
         // on here.
         startActivityForResult(result, 202);
    }

    public Bravazo getSmugMug()
    {
        return m_bravazo;
    }

    @Override
    public void onItemClick(AdapterView<?> l, View view, int position, long id)
    {
        // The adapter must be a BaseAdapter whose items are SnapAlbum objects; anything else makes
        // these casts throw ClassCastException.
        launchAlbum((SnapAlbum) ((BaseAdapter) getListView().getAdapter()).getItem(position));
	}

    @Override
    public void refresh()
    {
        Constants.showError(this, R.string.message_refreshing, Constants.DURATION_ERROR);
        // The refreshing message is shown first, then the list reloads with force set.
        populateList(true);
    }

    @Override
    public boolean onSearchRequested()
    {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("account", m_bravazo.getAccount());
        startActivity(intent);
        return true;
	}
}
