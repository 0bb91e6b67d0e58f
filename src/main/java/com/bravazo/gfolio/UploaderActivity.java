/*
 * Hosts either the upload preparation fragment or the uploading fragment in one container, and
 * shows a progress layout until SyncService is bound. onCreate applies an optional English locale,
 * starts and binds the service, and handles the storage permission and an optional "pickPhotos"
 * request. Once connected, finishInit resolves the account, merges incoming EXTRA_STREAM items
 * with those already on the activity's intent, and stores the result as the activity's intent,
 * which UploadPreparing reads. Picker results and new intents go through the same finishInit path.
 */
package com.bravazo.gfolio;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UploaderActivity extends SnapCompatLockActivity implements ServiceConnection
{
	/**
	 * Set in finishInit once an account has been restored.
	 */
	private Bravazo			m_bravazo	= null;

	/**
	 * Binder set on connect and cleared on disconnect; finishInit reads it when no stream items
	 * arrive, so that path needs the service already connected.
	 */
	public SyncServiceBinder	m_service	= null;
	
	public void onServiceConnected(ComponentName className, IBinder service)
	{
		Bravazo.log("onServiceConnected - " + service);
		m_service = (SyncServiceBinder)service;
		// Posts finishInit with the launch intent so its view and fragment changes run on the UI
		// thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				finishInit(getIntent());
			}
		});
	}
	
	@Override
	protected void onDestroy() 
	{
		if (m_service != null)
			m_service.clear();
		
		super.onDestroy();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0)
	{
		Bravazo.log("onServiceConnected");
		m_service = null;
	}

	/**
	 * Remembers the "pickPhotos" request while the permission dialog is open, so the picker can be
	 * opened once access is granted.
	 */
	public boolean mPickPhotos = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When English is forced, the previous default locale string is saved once in a system
		// property; turning the option off restores that locale and removes the property, so the
		// restore happens only once.
		boolean english = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("english", false);
		if (english)
		{
			if (System.getProperty("oldSysLocale") == null)
				System.setProperty("oldSysLocale", Locale.getDefault().toString());
			
			Locale locale = new Locale("en"); 
		    Locale.setDefault(locale);
		    Configuration config = new Configuration();
		    config.locale = locale;
		    getBaseContext().getResources().updateConfiguration(config,
		                getBaseContext().getResources().getDisplayMetrics());
		}
		else
		{
			if (System.getProperty("oldSysLocale") != null)
			{
				Locale locale = Application.savedLocale(System.getProperty("oldSysLocale"));
			    Locale.setDefault(locale);
			    Configuration config = new Configuration();
			    config.locale = locale;
			    getBaseContext().getResources().updateConfiguration(config,
			                getBaseContext().getResources().getDisplayMetrics());
			    System.getProperties().remove("oldSysLocale");
			}
		}
		
		
		setContentView(R.layout.upload2);
		setTitle(R.string.menu_uploads);
		
		// Opens the image picker with the camera hidden and videos included; the picked items come
		// back in onActivityResult.
		final ImageButton addButton = (ImageButton)findViewById(R.id.uploadbutton);
		addButton.setImageResource(R.drawable.ic_add_black_24dp);
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ImagePicker.create(UploaderActivity.this)
				.showCamera(false)
				.includeVideo(true)
				.start();
				
			}
		});
		
		SDKHelper.homeUp(this);
		
		// The list stays hidden behind the progress layout until finishInit runs after the service
		// connects.
		View listView = findViewById(R.id.fragment_container);
		listView.setVisibility(View.GONE);
		View view = findViewById(R.id.progressLayout);
		view.setVisibility(View.VISIBLE);
		// The service is started as well as bound, so it is not tied only to this activity's
		// binding.
		Intent intent = new Intent();
        intent.setClass(this, SyncService.class);
        startService(intent);
		
        // bind to service to get upload progress
        bindService(new Intent(this, SyncService.class), this, BIND_AUTO_CREATE);  

		// From API 23 the storage permission is requested under code 1 if missing, and opening the
		// picker waits for the answer; otherwise the picker opens at once when "pickPhotos" is
		// set.
		if (Build.VERSION.SDK_INT >= 23)
		{
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
			{
				mPickPhotos = getIntent().getBooleanExtra("pickPhotos", false);
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE },
						 1);
			}
			else if (getIntent().getBooleanExtra("pickPhotos", false))
			{
				if (Build.VERSION.SDK_INT >= 15)
		        	addButton.callOnClick();
				else
					addButton.performClick();
			}
		}
		else 
		{
			if (getIntent().getBooleanExtra("pickPhotos", false))
			{
				if (Build.VERSION.SDK_INT >= 15)
		        	addButton.callOnClick();
				else
					addButton.performClick();
			}
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (ImagePicker.shouldHandle(requestCode, resultCode, data))
		{
			// Get a list of picked images
			List<Image> images = ImagePicker.getImages(data);
			// Picked images become file Uris; only a non-empty pick calls init, so a cancelled
			// pick leaves the screen as it was.
			List<Parcelable> urls = new ArrayList<Parcelable>(); 
			for (Image i : images)
			{
				Parcelable p = Uri.fromFile(new File(i.getPath())); 
				urls.add(p);
			}
			
			if (urls.size() > 0)
			{
				Intent intent = new Intent();
				intent.putExtra(Intent.EXTRA_STREAM, (ArrayList<Parcelable>)urls);
				init(intent);
			}
		}
		
	}

	/**
	 * A denial or a cancelled request (empty results) closes the activity; a grant shows the
	 * preparation fragment and opens the picker if it was asked for.
	 */
	public void	onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
		{
			switch (requestCode)
			{
				case 1:
				{
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
					{
						finish();
					}
					else
					{
						showPrepareFragment();
						if (mPickPhotos || getIntent().getBooleanExtra("pickPhotos", false))
						{
							if (Build.VERSION.SDK_INT >= 15)
								findViewById(R.id.uploadbutton).callOnClick();
							else
								findViewById(R.id.uploadbutton).performClick();
						}
							
					}
				}
			}
		}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		init(intent);
	}
	
	private void init(final Intent intent)
	{
		finishInit(intent);
	}
	private void finishInit(Intent intent)
	{
		// Swaps the progress layout for the fragment container.
		View listView = findViewById(R.id.fragment_container);
		listView.setVisibility(View.VISIBLE);
		View view = findViewById(R.id.progressLayout);
		view.setVisibility(View.GONE);
		// Only an intent without an "account" extra goes on to restore an account and pick a
		// fragment.
		Account account = (Account)intent.getSerializableExtra("account");
		if (account == null)
		{
			boolean failed = false;
			
			try
			{
				// Any failure while restoring is caught and, like a null account, leads to the
				// dialog below.
				account = Account.restore(this);
			}
			catch (Throwable t)
			{
				failed = true;
			}

			if (!failed && account != null)
			{
			
				m_bravazo = Bravazo.getInstance(this, account);
				
				// This intent becomes the activity's own intent through setIntent, which is where
				// UploadPreparing reads the account and stream.
				Intent newIntent = new Intent().setClass(this, UploadPreparing.class);
				newIntent.putExtra("account", m_bravazo.getAccount());
				boolean upload = false;
				if (intent.getExtras() != null)
				{
					Object incoming = intent.getExtras().get(Intent.EXTRA_STREAM);
					if (incoming instanceof Parcelable)
					{
						newIntent.putExtra(Intent.EXTRA_STREAM, (Parcelable)incoming);
						upload = true;
					}
					else if (incoming instanceof ArrayList)
					{
						newIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Parcelable>)incoming);
						upload = true;
					}
					// For a new intent, items already on the current intent are merged in, e.g.
					// existing A plus incoming B gives [A, B], and existing [A, B] plus incoming C
					// gives [A, B, C]; the current intent is expected to carry extras.
					if (!intent.equals(getIntent()))
					{
						Object existing = getIntent().getExtras().get(Intent.EXTRA_STREAM);
						if (existing instanceof Parcelable)
						{
							if (incoming instanceof ArrayList)
								((ArrayList<Parcelable>)incoming).add((Parcelable)existing);
							else if (incoming instanceof Parcelable)
							{
								ArrayList<Parcelable> list = new ArrayList<Parcelable>();
								list.add((Parcelable)existing);
								list.add((Parcelable)incoming);
								newIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
							}
						}
						else if (existing instanceof ArrayList)
						{
							if (incoming instanceof Parcelable)
								((ArrayList<Parcelable>)existing).add((Parcelable)incoming);
							else if (incoming instanceof ArrayList)
								((ArrayList<Parcelable>)existing).addAll((ArrayList<Parcelable>)incoming);
							newIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Parcelable>)existing);
						}
					}	
				}
				setIntent(newIntent);
				Intent uploadIntent = new Intent().setClass(this, UploadingActivity.class);
				uploadIntent.putExtra("account", m_bravazo.getAccount());
				
				// Incoming items always show the preparation fragment; otherwise stored
				// manual-upload failures or a non-empty service queue show uploading, and only if
				// neither exists is preparation shown.
				if (upload)
					showPrepareFragment();
				else
				{
					List<UploadData> failures = SyncService.readManualUploadFailures(this);
					if (failures != null && failures.size() > 0)
						showUploadingFragment();
					else
					{
						List<UploadData> uploadData = m_service.getUploadData();
						if (uploadData != null && uploadData.size() > 0)
							showUploadingFragment();
						else
							showPrepareFragment();
					}
				}
			}
			else
			{
				// With no account, the dialog either opens SelectAlbumActivity and closes this
				// activity, or closes it on cancel.
				MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.start_app)
				.content(R.string.start_full)
				.positiveText(R.string.start_app)
				
				.onPositive(new MaterialDialog.SingleButtonCallback() 
				{
					
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) 
					{
						Intent intent = new Intent();
						intent.setClass(UploaderActivity.this, SelectAlbumActivity.class);
				        startActivity(intent);
				        finish();
					}
				})
				.cancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface arg0) 
					{
						finish();
					}
				})
				.build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
		}
			
	}
		
	/**
	 * Replaces the container content under a tag; any exception from the transaction, such as
	 * committing after state is saved, is only logged.
	 */
	public void showPrepareFragment()
	{
		try
		{
			Fragment f = new UploadPreparing();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, f, "uploadPreparing")
				.commit();

		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
	}
	public void showUploadingFragment()
	{
		try
		{
			// UploadingActivity is used here as a Fragment, replacing the container content under
			// the "uploading" tag.
			Fragment f = new UploadingActivity();
			getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, f, "uploading")
				.commit();

		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}
	}
}
