/*
 * Shows per-user sync statistics kept in the default shared preferences, and lets the user force a
 * sync, stop a running one, or delete downloaded files. onCreate wires the buttons, binds to
 * SyncService and fills the labels once. When the binder arrives, onServiceConnected registers
 * this activity as the download listener. Each downloadsChanged callback then re-runs populate and
 * calculateButtons on the UI thread. Deleting resets the stored sync date and runs
 * DeleteDownloadsAsyncTask with this activity as its IProgress, while the progress dialog is held
 * in progressDialog until stopProgress dismisses it.
 */
package com.bravazo.gfolio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.DeleteDownloadsAsyncTask;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class SyncStatsActivity extends SnapCompatLockActivity implements IProgress, ServiceConnection, DownloadServiceListener
{
    /**
     * Bytes per mebibyte; sizes are shown as whole MB by integer division, so 3,500,000 bytes /
     * 1,048,576 shows as 3MB.
     */
    private static final long               MB = 1024 * 1024;

	private Button forceOnButton;
	private Button forceOffButton;
	private Button deleteDownloads;
	private MaterialDialog progressDialog = null;
	/**
	 * Binder to SyncService; it is null until onServiceConnected and again after
	 * onServiceDisconnected, so every use checks for null first.
	 */
	private SyncServiceBinder m_service = null;
	/**
	 * Set in onCreate before populate first runs, because populate formats the last sync date with
	 * it.
	 */
	private DateFormat formatter = null;

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.syncstats);
		setTitle(R.string.settings_autostats);
        SDKHelper.homeUp(this);
        
		// Medium date style with short time style, in the device locale.
		formatter = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		preferences.getString("currentUser", null);
		boolean autoupload = preferences.getBoolean("autoupload", false);
		boolean download = preferences.getBoolean("synchronize", false);

		forceOnButton = (Button) findViewById(R.id.forcebutton);
		// The label switches to force-download whenever automatic upload is off or the build
		// constant checked first is set.
		if (Constants.AMAZON || !autoupload)
			forceOnButton.setText(R.string.forcedownload);
		// With both automatic upload and synchronize switched off there is nothing to force, so
		// the button is hidden.
		if (!autoupload && !download)
		{
			forceOnButton.setVisibility(View.GONE);
		}

		forceOnButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                MaterialDialog dialog = new MaterialDialog.Builder(SyncStatsActivity.this).title(R.string.forcedownloads).content(R.string.forcewarning).positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
                		// Asks SyncService to start a run through startService with a "forceon"
                		// flag, then recomputes the buttons; they are refreshed again when the
                		// service reports through downloadsChanged.
                		Intent intent = new Intent();
                		intent.setClass(SyncStatsActivity.this, SyncService.class);
                		intent.putExtra("forceon", true);
                		startService(intent);
                		calculateButtons();
                	}
                }).negativeText(R.string.dialog_no).build();
		        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
            }
        });
        
		forceOffButton = (Button) findViewById(R.id.stopbutton);
		// Starts hidden; calculateButtons shows it only while the bound service reports that it is
		// running.
		forceOffButton.setVisibility(View.GONE);
		forceOffButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
        		Intent intent = new Intent();
        		intent.setClass(SyncStatsActivity.this, SyncService.class);
        		intent.putExtra("forceoff", true);
        		startService(intent);
        		calculateButtons();
    		}
        });

        deleteDownloads = (Button) findViewById(R.id.button);
        deleteDownloads.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View v)
            {
			    MaterialDialog dialog = new MaterialDialog.Builder(SyncStatsActivity.this).title(R.string.app_name).content(R.string.deletewarning).positiveText(R.string.dialog_yes).onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which)
                    {
    			    	String message = SyncStatsActivity.this.getResources().getString(R.string.deleting);
    					String appName = SyncStatsActivity.this.getResources().getString(R.string.app_name);

    					// The dialog is handed to setProgress so that stopProgress, for example
    					// from onPause, can dismiss it later.
    					MaterialDialog progressDialog = MyProgressDialog.show(SyncStatsActivity.this, appName, message, true, false);
        				setProgress(progressDialog);

    					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                		String user = settings.getString("currentUser", null);

                		// A missing user maps to "", so the per-user keys become plain "SyncDate"
                		// and so on; populate and SyncWorker use the same mapping.
                		if (user == null)
                			user = "";
                		
                		SharedPreferences.Editor editor = settings.edit();
                		// A sync date of 0 makes populate show the not-yet-completed text and
                		// makes SyncWorker treat the last sync as long overdue.
                		editor.putLong("SyncDate" + user, 0);
                		SDKHelper.commit(editor);

        		        DeleteDownloadsAsyncTask deleteAsyncTask = new DeleteDownloadsAsyncTask(SyncStatsActivity.this);
        		        deleteAsyncTask.execute();
                    }
                }).negativeText(R.string.dialog_no).build();
		        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
            }
        });

        // Binds through the application context, which is the same context unbindService uses in
        // onDestroy; BIND_AUTO_CREATE creates the service if it is not running yet.
        getApplicationContext().bindService(new Intent(getApplicationContext(), SyncService.class), this, BIND_AUTO_CREATE);
        populate();
        // A "startSync" extra acts like tapping the force button, which shows its confirmation
        // dialog. The extra is removed so later reads of this intent do not trigger it again.
        if (getIntent() != null && getIntent().getBooleanExtra("startSync", false))
        {
        	getIntent().removeExtra("startSync");
        	forceOnButton.performClick();
        }
    }

	@Override
	public void downloadsChanged()
	{
		// Views may only be changed on the UI thread, so the refresh is posted there whatever
		// thread the service calls back on.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				populate();
				calculateButtons();
			}
		});
	}

	/**
	 * While the service is running, only the stop button shows; otherwise force and delete show.
	 * After that, the force button is hidden if both sync preferences are off.
	 */
	public void calculateButtons()
	{
		if (m_service != null && m_service.isRunning())
		{
        	forceOnButton.setVisibility(View.GONE);
        	forceOffButton.setVisibility(View.VISIBLE);
	        deleteDownloads.setVisibility(View.GONE);
		}
		else
		{
        	forceOnButton.setVisibility(View.VISIBLE);
        	forceOffButton.setVisibility(View.GONE);
	        deleteDownloads.setVisibility(View.VISIBLE);
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		boolean autoupload = preferences.getBoolean("autoupload", false);
		boolean download = preferences.getBoolean("synchronize", true);
		if (!autoupload && !download)
		{
			forceOnButton.setVisibility(View.GONE);
		}
	}

    @Override
    protected void onDestroy()
    {
        // Detaches the listener before unbinding so the service keeps no reference to this
        // destroyed activity.
        if (m_service != null)
            m_service.removeDownloadServiceListener();
        getApplicationContext().unbindService(this);
    	super.onDestroy();
    	
    }
	
	@Override
	public void onServiceDisconnected(ComponentName className)
	{
		Bravazo.log("onServiceConnected");
		m_service = null;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		Bravazo.log("onServiceConnected - " + service);
		// The cast holds only if SyncService returns a SyncServiceBinder from onBind. Clearing the
		// listener before setting it replaces any listener registered earlier.
		m_service = (SyncServiceBinder) service;
		m_service.removeDownloadServiceListener();
		m_service.setDownloadServiceListener(this);

		// Refreshes at once so the status and buttons match the service without waiting for its
		// first callback.
		downloadsChanged();
	}
	
	public void populate()
	{
        DecimalFormat.getInstance().setMaximumFractionDigits(2);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String user = preferences.getString("currentUser", null);

		if (user == null)
			user = "";

		long date = preferences.getLong("SyncDate" + user, 0);
		// -1 means no statistics have been stored for this user, which hides all the statistics
		// rows below.
		int albums = preferences.getInt("SyncAlbums" + user, -1);
		int thumbnails = preferences.getInt("SyncThumbnails" + user, 0);
		int prints = preferences.getInt("SyncPrints" + user, 0);
		long thumbSize = preferences.getLong("SyncThumbSize" + user, 0);
		long printSize = preferences.getLong("SyncPrintSize" + user, 0);
		String location = SDKHelper.getDataDirectoryProperty(this);
		File dir = new File(location + SDKHelper.getStorageLocation(this));

	    // If the storage directory does not exist, the date and statistics labels keep their
	    // layout values, and only the status label below is updated.
	    if (dir.exists())
	    {
	    	try
			{
				StatFs stats = new StatFs(dir.getPath());
				long size = stats.getBlockSize();
				long totalBlocks = stats.getBlockCount();
				// This is the total capacity of the filesystem holding the directory, not its free
				// space: 4096-byte blocks × 2,000,000 blocks = 8,192,000,000 bytes, which shows as
				// 7812MB.
				long allocatedBytes = size * totalBlocks;

				TextView dateLabel = (TextView) findViewById(R.id.syncdate);
	    		if (date != 0)
	            	dateLabel.setText(formatter.format(date));
	    		else
	            	dateLabel.setText(R.string.error_notyetcompleted);

	    		TextView galleriesLabel = (TextView) findViewById(R.id.galleries);
	    		if (albums != -1)
	    		{
		    		galleriesLabel.setText("" + albums);
		    		TextView thumbLabel = (TextView) findViewById(R.id.thumbnails);
		    		thumbLabel.setText("" + thumbnails + " (" + thumbSize / MB + "MB)");
		    		TextView photoLabel = (TextView) findViewById(R.id.photos);
		    		photoLabel.setText("" + prints + " (" + printSize / MB + "MB)");
		    		TextView usageLabel = (TextView) findViewById(R.id.usage);
		    		// Usage adds the thumbnail and print sizes before dividing, so 600 KB + 600 KB
		    		// shows as 1MB, though each part alone shows 0MB.
		    		usageLabel.setText((thumbSize + printSize) / MB + "MB out of " + allocatedBytes / MB + "MB");

		    		findViewById(R.id.galleriesRow).setVisibility(View.VISIBLE);
		    		findViewById(R.id.thumbnailRow).setVisibility(View.VISIBLE);
		    		findViewById(R.id.photoRow).setVisibility(View.VISIBLE);
		    		findViewById(R.id.usageRow).setVisibility(View.VISIBLE);
		    		findViewById(R.id.statsLabel).setVisibility(View.VISIBLE);
	    		}
	    		else
	    		{
		    		findViewById(R.id.galleriesRow).setVisibility(View.GONE);
		    		findViewById(R.id.thumbnailRow).setVisibility(View.GONE);
		    		findViewById(R.id.photoRow).setVisibility(View.GONE);
		    		findViewById(R.id.usageRow).setVisibility(View.GONE);
		    		findViewById(R.id.statsLabel).setVisibility(View.GONE);
	    		}
			}
			catch (Throwable e)
			{
				Bravazo.log("", e);
			}
	    }

		TextView statusLabel = (TextView) findViewById(R.id.status);

		// Falls back to the calculating text until the service is bound and has reported a status.
		boolean found = false;
		if (m_service != null)
		{
			String status = m_service.getLastStatus();
			if (status != null)
			{
				statusLabel.setText(status);
				found = true;
			}
		}
		if (!found)
			statusLabel.setText(R.string.calculating);
	}
	
	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		this.progressDialog = progressDialog;
	}

	@Override
	public void stopProgress()
	{
        // Repeat calls do nothing once the reference is cleared. An exception from dismiss is
        // logged, and the reference is still dropped.
        if (progressDialog != null)
        {
            try
            {
            	progressDialog.dismiss();
            }
            catch (Exception e)
            {
            	Bravazo.log("", e);
            }
            progressDialog = null;
        }
    }

    @Override
    protected void onPause()
    {
        // Dismisses any progress dialog when the activity leaves the foreground, so the dialog
        // does not outlive the visible screen.
        stopProgress();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action-bar home button, enabled through SDKHelper.homeUp in onCreate, simply
            // closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
    	return super.onOptionsItemSelected(item);
    }
}
