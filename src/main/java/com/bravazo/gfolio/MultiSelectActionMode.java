/*
 * Callback for the contextual action bar shown while several thumbnails are selected in a
 * ThumbnailActivity. Each prepare pass sets item visibility from the "readonly" preference, the
 * fotoFolio flag and the current selection. Clicks are forwarded to the activity, and each action
 * except select-all closes the bar. Ending the bar always switches the activity out of
 * multiselect.
 */
package com.bravazo.gfolio;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.bravazo.gfolio.data.SnapImage;

import java.util.List;

public class MultiSelectActionMode implements ActionMode.Callback 
	{
	private ThumbnailActivity m_activity = null;
	
	public MultiSelectActionMode(ThumbnailActivity activity)
		{
		m_activity = activity;
		}
	
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
	    // Inflate a menu resource providing context menu items
	    MenuInflater inflater = mode.getMenuInflater();
	    inflater.inflate(R.menu.multiplemenu, menu);
	    return true;
		}

	public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
		List<SnapImage> selection = m_activity.getSelection();
		MenuItem selectAllItem = menu.findItem(R.id.selectAll);
	    MenuItem copy = menu.findItem(R.id.copyMultiple);
	    MenuItem move = menu.findItem(R.id.moveMultiple);
	    MenuItem delete = menu.findItem(R.id.deleteMultiple);
	    MenuItem share = menu.findItem(R.id.shareMultiple);
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
	    // The "readonly" preference hides copy, move and delete; this is the result when the
	    // selection is empty.
	    copy.setVisible(!prefs.getBoolean("readonly", false));
	    move.setVisible(!prefs.getBoolean("readonly", false));
	    delete.setVisible(!prefs.getBoolean("readonly", false));
	    if (selection.size() != 0)
	    	{
	    	// If any selected item is a folder, copy, move and share are hidden but delete stays;
	    	// with no folder, copy and move follow only the readonly setting.
	    	boolean folder = false;
			for (SnapImage image : selection)
				{
				if ("folder".equals(image.get("type")))
					{
					folder = true;
					break;
					}
				}
		    copy.setVisible(!folder && !prefs.getBoolean("readonly", false));
		    move.setVisible(!folder && !prefs.getBoolean("readonly", false));
			share.setVisible(!folder);
		    copy.setEnabled(true);
		    move.setEnabled(true);
		    delete.setEnabled(true);
		    share.setEnabled(true);
		    }

	    else
	    	{
		    // An empty selection keeps the items visible but disables all four actions.
		    copy.setEnabled(false);
		    move.setEnabled(false);
		    delete.setEnabled(false);
		    share.setEnabled(false);
	    	}
	    // The title follows isSelectAll: "select all" when it returns true, "deselect all"
	    // otherwise.
	    if (m_activity.isSelectAll())
	    	selectAllItem.setTitle(R.string.menu_selectall);
	    else
	    	selectAllItem.setTitle(R.string.menu_deselectall);
	    // When Constants.fotoFolio is set, move, copy and delete are hidden whatever the checks
	    // above decided.
	    if (Constants.fotoFolio)
	    	{
		    move.setVisible(false);
		    copy.setVisible(false);
		    delete.setVisible(false);
	    	}
		return false;
		}

	@Override
	public void onDestroyActionMode(ActionMode mode)
		{
		m_activity.disableMultiselect();
		}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
	    // Respond to clicks on the actions in the CAB
	    switch (item.getItemId()) 
	    	{
	        case R.id.selectAll:
	        	// Select all goes through the activity's own options handler, and the bar stays
	        	// open so the title can flip on the next prepare.
	        	m_activity.onOptionsItemSelected(item);
	        	return (true);
	        case R.id.deleteMultiple:
	        	m_activity.deleteMultiple();
	        	mode.finish(); // Action picked, so close the CAB
				return (true);
	        case R.id.moveMultiple:
	        	m_activity.moveMultiple();
	        	mode.finish(); // Action picked, so close the CAB
				return (true);
	        case R.id.shareMultiple:
	        	m_activity.shareMultiple();
	        	mode.finish(); // Action picked, so close the CAB
				return (true);
	        case R.id.copyMultiple:
	        	m_activity.copyMultiple();
	        	mode.finish(); // Action picked, so close the CAB
				return (true);
	        case R.id.cancel:
    			// disableMultiselect runs here and again from onDestroyActionMode once finish ends
    			// the bar.
    			m_activity.disableMultiselect();
	        	mode.finish(); // Action picked, so close the CAB
				return (true);
	        default:
				return false;
	    	}
		}
	}
