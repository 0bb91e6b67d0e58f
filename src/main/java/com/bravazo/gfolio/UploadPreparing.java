/*
 * Shows the media items handed to the host activity under EXTRA_STREAM as a list ordered by file
 * modification time, and lets the user edit one or all of them before queueing them for upload.
 * Items flow from the intent into a sorted list, then into UploadPreparingListAdapter, whose map
 * from Uri to UploadData holds per-item settings. Edits run in UploadDataActivity under request
 * code 2, and the returned UploadData overwrites the adapter's map entries. The upload button
 * hands the adapter's prepared data to SyncService and asks the UploaderActivity host to switch to
 * the uploading fragment.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bravazo.gfolio.adapters.UploadPreparingListAdapter;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.operations.SnapUploadOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UploadPreparing extends Fragment implements AdapterView.OnItemClickListener
{
	/**
	 * Set in onCreateView from the restored account; the edit button and onItemClick read its
	 * account, so they rely on onCreateView having run past its early return.
	 */
	private Bravazo	m_bravazo		= null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	/**
	 * Looks the list up in the fragment's root view; getView() is null before onCreateView
	 * returns, so callers need a live view.
	 */
	public ListView getListView()
	{
		return (ListView)getView().findViewById(R.id.list);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.uploadprepare, container, false);
		 view.findViewById(R.id.multiplelayout).setVisibility(View.GONE);
		// Without an intent the host is closed and the bare view returned, leaving m_bravazo null.
		if (getActivity().getIntent() == null)
		{
			getActivity().finish();
	        return view;
		}
		else
		{
			// Adding any extra makes getExtras() non-null, so the EXTRA_STREAM lookup below
			// returns null instead of failing on a missing Bundle.
			if (getActivity().getIntent().getExtras() == null)
				getActivity().getIntent().putExtra("myextra", true);
		}
        
        Account account = Account.restore(getActivity());
		
		m_bravazo = Bravazo.getInstance(getActivity(), account);
		
		// EXTRA_STREAM may be one Parcelable, wrapped here in a one-element list, or an ArrayList
		// used as is; anything else, including null, leaves the list empty and the "nophotos"
		// state is shown.
		List<Parcelable> source = new ArrayList<Parcelable>();
		Object incoming = getActivity().getIntent().getExtras().get(Intent.EXTRA_STREAM);
		if (incoming instanceof Parcelable)
			source.add((Parcelable)incoming);
		else if (incoming instanceof ArrayList)
			source = (ArrayList<Parcelable>)incoming;
		
		try
		{
			// Orders oldest first by the modification time of the file path resolved from each
			// item, e.g. files stamped 500 and 1000 ms end up as 500 then 1000; items are cast to
			// Uri, and any failure while sorting is only logged, the list still being shown.
			Collections.sort(source, new Comparator<Parcelable>()
	        {
	        	@Override
	        	public int compare(Parcelable lhs, Parcelable rhs)
	        	{
	        		File f1 = new File(SnapUploadOperations.getRealPathFromURI(getActivity(), (Uri)lhs));
	        		File f2 = new File(SnapUploadOperations.getRealPathFromURI(getActivity(), (Uri)rhs));
	        		return new Long(f1.lastModified()).compareTo(new Long(f2.lastModified()));
	        	}});
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
		}

		final ImageButton menuButton = (ImageButton)view.findViewById(R.id.menubutton);
		ImageButton multipleMenuButton = (ImageButton)view.findViewById(R.id.multiplemenubutton);
		multipleMenuButton.setVisibility(View.GONE);
		menuButton.setVisibility(View.GONE);
		view.findViewById(R.id.selectlayout).setVisibility(View.GONE);
		// Marks every row selected before reading getSelectedData, so the editor always receives
		// all items; its answer arrives in onActivityResult as request 2.
		Button startEditingButton = (Button)view.findViewById(R.id.editStart);
		startEditingButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (getListView() != null)
				{
					UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
					adapter.selectAll();
					Intent editIntent = new Intent();
			        editIntent.setClass(getActivity(), UploadDataActivity.class);
			        editIntent.putExtra("account", m_bravazo.getAccount());
			        editIntent.putExtra("UploadData", adapter.getSelectedData());

			        startActivityForResult(editIntent, 2);
				}
			}});
		Button upload = (Button)view.findViewById(R.id.upload);
		upload.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
				if (adapter == null)
				{
					Bravazo.log("UploadPreparingListAdapter is null!!");
					return;
				}
					
				// prepareUploadData is read only when the adapter exists; a missing adapter just
				// logs and returns.
				ArrayList<UploadData> data = adapter.prepareUploadData();
				
	            Intent intent = new Intent();
		        intent.setClass(getActivity(), SyncService.class);
		        intent.putExtra("UploadData", data);
	            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            getActivity().startService(intent);

	            // Dropping the stream from the host's intent stops a rebuilt preparing fragment
	            // from listing the same items again; the cast needs an UploaderActivity host.
	            getActivity().getIntent().removeExtra(Intent.EXTRA_STREAM);
	            ((UploaderActivity)getActivity()).showUploadingFragment();
			}
			
		});
		ListView lv = (ListView)view.findViewById(R.id.list);
		lv.setOnItemClickListener(this);
		lv.setFastScrollEnabled(false);
		
		SDKHelper.setFastScrollThumbColor(lv, getResources().getColor(R.color.accent));
		
		final UploadPreparingListAdapter adapter = new UploadPreparingListAdapter(getActivity(), m_bravazo, source);
		lv.setAdapter(adapter);
		// With nothing to show, the list is hidden and both upload and edit are disabled.
		if (source.size() == 0)
		{
			lv.setVisibility(View.GONE);
			view.findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
			view.findViewById(R.id.upload).setEnabled(false);
			view.findViewById(R.id.editStart).setEnabled(false);
		}
		else
		{
			lv.setVisibility(View.VISIBLE);
			view.findViewById(R.id.nophotos).setVisibility(View.GONE);
			view.findViewById(R.id.upload).setEnabled(true);
			view.findViewById(R.id.editStart).setEnabled(true);
		}
			
		return view;
	}
	
	/**
	 * Fetches the UploadData stored under this row's item in the adapter's map and sends it alone,
	 * as a one-element list, to the editor under request 2.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
		Intent intent = new Intent();
        intent.setClass(getActivity(), UploadDataActivity.class);
        intent.putExtra("account", m_bravazo.getAccount());
        List<UploadData> list = new ArrayList<UploadData>();
        list.add((UploadData)adapter.getUploadData().get(adapter.getItem(position)));
        intent.putExtra("UploadData", (ArrayList<UploadData>)list);

        startActivityForResult(intent, 2);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1 carries a single Uri from getData(); any non-null Uri is Parcelable, so it
		// takes the first branch, and a null Uri adds nothing before the empty state is
		// re-checked.
		if (requestCode == 1)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
				Uri url = data.getData();
				if (url instanceof Parcelable)
					adapter.addUrl((Parcelable)url);
				else if ((Object)url instanceof ArrayList)
					adapter.addUrl((ArrayList<Parcelable>)(Object)url);
				adapter.notifyDataSetChanged();
				if (adapter.getCount() == 0)
				{
					getListView().setVisibility(View.GONE);
					getView().findViewById(R.id.nophotos).setVisibility(View.VISIBLE);
					getView().findViewById(R.id.upload).setEnabled(false);
				}
				else
				{
					getListView().setVisibility(View.VISIBLE);
					getView().findViewById(R.id.nophotos).setVisibility(View.GONE);
					getView().findViewById(R.id.upload).setEnabled(true);
				}
			}
		}
		else if (requestCode == 2)
		{
			// Each returned item replaces the map entry keyed by Uri.parse(m_url), so edits
			// overwrite earlier settings for the same item; a url not yet in the map adds a new
			// key.
			if (resultCode == Activity.RESULT_OK)
			{
				UploadPreparingListAdapter adapter = (UploadPreparingListAdapter)getListView().getAdapter();
				List<UploadData> uploadDataList = (ArrayList<UploadData>)data.getSerializableExtra("UploadData");
				for (UploadData ud : uploadDataList)
				{
					adapter.getUploadData().put(Uri.parse(ud.m_url), ud);
				}
				adapter.notifyDataSetChanged();
				getView().findViewById(R.id.multiplelayout).setVisibility(View.GONE);
				getView().findViewById(R.id.selectlayout).setVisibility(View.GONE);
			}
		}

	}
	
}
