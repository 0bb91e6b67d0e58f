/*
 * Shows the upload queue kept by the sync service in a list, with cancel, clear and retry buttons.
 * It reaches the service through the hosting UploaderActivity's m_service field, so the host must
 * be that activity, and retry also casts the host to a ServiceConnection. onCreateView builds the
 * list from the service's upload data, scrolls to the first item whose status is neither 2 nor -2,
 * sets the buttons through calculateEnablement and then registers the fragment as the service's
 * UploadServiceListener. uploadsChanged later rebuilds the list the same way, and clear and retry
 * restart SyncService with an "UploadData" intent extra.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravazo.gfolio.adapters.UploadingListAdapter;
import com.bravazo.gfolio.data.UploadData;

import java.util.ArrayList;

public class UploadingActivity extends Fragment implements UploadServiceListener
{

	public UploadingActivity()
	{
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		
	}

	
	/**
	 * Returns null when the fragment is detached; otherwise returns m_service, which can still be
	 * null after the wait or at once on the main thread.
	 */
	public SyncServiceBinder getService()
	{
		if (getActivity() != null)
		{
			// wait up to three seconds for the service to be bound, but not on the main thread, where the binding arrives
			for (int i = 0; ((UploaderActivity)getActivity()).m_service == null && i < 3000 && Looper.myLooper() != Looper.getMainLooper(); i += 100)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
			}
			return ((UploaderActivity)getActivity()).m_service; 
		}
		else
			return null;
	}
			
	public ListView getListView()
	{
		// getView is non-null only after onCreateView has returned, so this works only from that
		// point on.
		return (ListView)getView().findViewById(R.id.list);
	}

	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	View view = inflater.inflate(R.layout.uploading, container, false);

		((TextView)view.findViewById(R.id.nophotos)).setText(R.string.loading);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v) 
        	{
        		// Does nothing while the host has no bound service.
        		if (((UploaderActivity)getActivity()).m_service != null)
        		{
        			((UploaderActivity)getActivity()).m_service.cancel();
        		}
        	}
		});
        
        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View v) 
        	{
				// Sends an empty list with the "reset" flag so SyncService drops its queue.
				Intent intent = new Intent();
				intent.setClass(getActivity(), SyncService.class); 
				intent.putExtra("UploadData", new ArrayList<UploadData>());
				intent.putExtra("reset", true);
				getActivity().startService(intent);

        		// The list is emptied locally rather than waiting for a service callback;
        		// calculateEnablement then sees zero items, shows error_nouploadphotos and
        		// disables the cancel button that the next lines make visible.
        		ArrayList<UploadData> uploadData = new ArrayList<UploadData>();
				UploadingListAdapter adapter = new UploadingListAdapter(UploadingActivity.this, uploadData);
				((ListView)getView().findViewById(R.id.list)).setAdapter(adapter);
				
				getView().findViewById(R.id.clear).setVisibility(View.GONE);
				getView().findViewById(R.id.retry).setVisibility(View.GONE);
				getView().findViewById(R.id.cancel).setVisibility(View.VISIBLE);

        		calculateEnablement(getView());
        	}
		});
        
        view.findViewById(R.id.retry).setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
        	{
        		if (getService() != null)
        		{
					UploadingListAdapter adapter = new UploadingListAdapter(UploadingActivity.this, getService().getUploadData());
					// Selects the first item not in status 2 or -2. For statuses [2, -2, -1] it
					// selects index 2, and for [2, -2] it selects nothing.
					int count = adapter.getCount();
					for (int i = 0; i < count; i++)
					{
						UploadData data = (UploadData)adapter.getItem(i);
						if (data.m_status != 2 && data.m_status != -2)
						{
							((ListView)getView().findViewById(R.id.list)).setSelection(i);
							break;
						}
					}
					
					// Runs against the adapter the list already holds, because the new adapter is
					// attached only after the requeue below.
					calculateEnablement(getView());
					
					// requeue cancelled uploads
					for (int i = 0; i < count; i++)
					{
						UploadData data = (UploadData)adapter.getItem(i);
						if (data.m_status == -2)
							data.m_status = -1;
					}
					((ListView)getView().findViewById(R.id.list)).setAdapter(adapter);
					
        			Intent intent = new Intent();
					intent.setClass(getActivity(), SyncService.class); 
					// The same service list, with cancelled items now at -1, is sent back to
					// SyncService to start again.
					intent.putExtra("UploadData", (ArrayList<UploadData>)getService().getUploadData());
					getActivity().startService(intent);

					getView().findViewById(R.id.clear).setVisibility(View.GONE);
					getView().findViewById(R.id.retry).setVisibility(View.GONE);
					getView().findViewById(R.id.cancel).setVisibility(View.VISIBLE);
	
        			// Rebinds with the host activity as the connection, so m_service is set again
        			// when the binding arrives.
        			getActivity().bindService(new Intent(getActivity(), SyncService.class), (ServiceConnection)getActivity(), Context.BIND_AUTO_CREATE);
        		}
        	}
		});
        
		// Clear and retry start hidden; calculateEnablement shows them only when every item is
		// cancelled.
		view.findViewById(R.id.clear).setVisibility(View.GONE);
		view.findViewById(R.id.retry).setVisibility(View.GONE);
        
		((ListView)view.findViewById(R.id.list)).setFastScrollEnabled(false);
		SDKHelper.setFastScrollThumbColor(((ListView)view.findViewById(R.id.list)), getResources().getColor(R.color.accent));
		
		// On the main thread this does not wait, so when the service is not yet bound the loading
		// text stays, no adapter is set and no listener is registered here.
		SyncServiceBinder service = getService();

		if (service != null)
		{

			UploadingListAdapter adapter = new UploadingListAdapter(this, service.getUploadData());
	        ((ListView)view.findViewById(R.id.list)).setAdapter(adapter);
					
			int count = adapter.getCount();
			for (int i = 0; i < count; i++)
			{
				UploadData data = (UploadData)adapter.getItem(i);
				if (data.m_status != 2 && data.m_status != -2)
				{
					((ListView)view.findViewById(R.id.list)).setSelection(i);
					break;
				}
			}
			calculateEnablement(view);
			getService().setUploadServiceListener(this);
		}

        return view;
    }
    
    /**
     * The list must already have an adapter, since its count is read without a check.
     */
    public void calculateEnablement(View view)
    {
		int count = ((ListView)view.findViewById(R.id.list)).getAdapter().getCount();
		if (count > 0)
		{			
			// True only when every item has status -2. For [-2, -2], clear and retry are shown and
			// cancel is hidden; for [-2, 1], visibility is left unchanged and cancel is only
			// enabled.
			boolean allCancelled = true;
			for (int i = 0; i < count; i++)
			{
				if (((UploadData)((ListView)view.findViewById(R.id.list)).getAdapter().getItem(i)).m_status != -2)
				{
					allCancelled = false;
					break;
				}
			}

			view.findViewById(R.id.list).setVisibility(View.VISIBLE);
			view.findViewById(R.id.nophotos).setVisibility(View.GONE);
			
			if (allCancelled)
			{
				
				view.findViewById(R.id.clear).setVisibility(View.VISIBLE);
				view.findViewById(R.id.retry).setVisibility(View.VISIBLE);
				view.findViewById(R.id.cancel).setVisibility(View.GONE);
			}
			else
			{
				view.findViewById(R.id.cancel).setEnabled(true);
			}
		}
		else
		{
			// With no items the list is hidden in favour of the no-photos message, and cancel is
			// disabled.
			view.findViewById(R.id.list).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.nophotos)).setText(R.string.error_nouploadphotos);
			view.findViewById(R.id.nophotos).setVisibility(View.VISIBLE);			
			view.findViewById(R.id.cancel).setEnabled(false);
		}
    }

	@Override
	public void uploadsChanged() 
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			// The rebuild is posted to the UI thread because the views may only be touched there,
			// and the adapter is rebuilt from the service's current data.
			activity.runOnUiThread(new Runnable()
			{

				@Override
				public void run() 
				{
					((ListView)getView().findViewById(R.id.list)).setAdapter(new UploadingListAdapter(UploadingActivity.this, getService().getUploadData()));
					calculateEnablement(getView());
				}
				
			});
		}
	}
	    
	/**
	 * Forwards a single-item cancel to the service and needs a bound service, as getService's
	 * result is not checked.
	 */
	public void cancel(UploadData data)
	{
		getService().cancel(data);
	}

	/**
	 * Registers the listener with the service for that item, with the same need for a bound
	 * service.
	 */
	public void setStatusListener(UploadData data, UploadListener listener)
	{
		getService().setListener(data, listener);
	}

}
