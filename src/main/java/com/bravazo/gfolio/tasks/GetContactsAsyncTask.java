/*
 * Loads the contact list for a ContactListActivity off the main thread. The constructor turns on
 * the activity's progress indicator. doInBackground fetches contacts as a SnapAlbum array through
 * the activity's getSmugMug object and turns failures into a UserException. onPostExecute stops
 * the progress, then shows an error dialog or installs a new ContactListAdapter, checks the
 * activity's dialog and refreshes the options menu.
 */
package com.bravazo.gfolio.tasks;

import android.os.AsyncTask;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.ContactListActivity;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.adapters.ContactListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

public class GetContactsAsyncTask extends AsyncTask<Object, Void, SnapAlbum[]>
{
	private ContactListActivity m_activity = null;
	private boolean m_refresh = false;
	private UserException m_exception = null;
	
	public GetContactsAsyncTask(ContactListActivity activity, boolean refresh)
	{
		m_activity = activity;
		m_refresh = refresh;
		// Progress is turned on when the task is built, and onPostExecute turns it off on every
		// outcome.
		m_activity.setProgressBarIndeterminateVisibility(true);
	}
	
    @Override
    protected SnapAlbum[] doInBackground(Object... dummy) 
    {
    	SnapAlbum[] albums = null;
    	try
    	{
    		System.out.println("before load contacts...");
    		// m_refresh is passed straight to getContacts.
    		albums = m_activity.getSmugMug().getContacts(m_activity, m_refresh);
        }
    	catch(UserException e)
    	{
    		Bravazo.log("Exception while loading contacts: ", e);
        	m_exception = e;
    	}
    	catch(Throwable c)
    	{
    		Bravazo.log("Exception happend during getContactsAsyncTask", c);
    		// Unexpected throwables become a generic UserException so the error path below has
    		// text to show.
    		m_exception = new UserException(R.string.error_unexpected);
    	}
    	return albums;
    }

    @Override
    protected void onPostExecute(SnapAlbum[] albums) 
    {
    	m_activity.stopProgress();
    		
    	// A null array with no stored exception still gets the generic unexpected-error dialog.
    	if (albums == null && m_exception != null)
    	{
    		Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
    	}
    	else if (albums == null)
    	{
    		Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_unexpected);
    	}
    	else
    	{
    		// Each successful load replaces the adapter with a new one.
    		m_activity.setListAdapter(new ContactListAdapter(m_activity, m_activity.getSmugMug(), albums));
    		m_activity.checkDialog();
			SDKHelper.invalidateOptionsMenu(m_activity);
    	}
    }
}
