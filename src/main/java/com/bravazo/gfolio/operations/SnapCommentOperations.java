/*
 * Turns a JSON array of comment objects into SnapComment values, reading each entry's created_time
 * and message along with the id and name of its nested from object; getComments returns a new,
 * empty JSONArray.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapComment;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapCommentOperations extends SnapBasicOperations 
{
	public static void addComment(
		Context			context, 
		Account			account,
		String			id, 
		String			message) 
		throws UserException
	{
		
	}
	
	public static JSONArray getComments(
		Context			context, 
		Account			account,
		boolean			dialog,
		String			id)
		throws UserException
	{
		JSONArray array = new JSONArray();
		return array;
	}

	/**
	 * Entries are converted in order. A missing field or an entry that is not an object throws
	 * JSONException, which is logged and rethrown as a UserException with error_json, so a single
	 * bad entry fails the whole array.
	 */
	public static List<SnapComment> fromJSON(JSONArray comments)
		throws UserException
	{
		try
		{
			int count = comments.length();
			List<SnapComment> retval = new ArrayList<SnapComment>(count);
			for (int y = 0; y < count; y++)
			{
				JSONObject obj = comments.getJSONObject(y);
				// The comment id comes from the clock at conversion time, as a string of
				// milliseconds, and not from the JSON.
				String cid = String.valueOf(System.currentTimeMillis());
				String time = obj.getString("created_time");
				JSONObject from = obj.getJSONObject("from");
				String comment = obj.getString("message");
				String id = from.getString("id");
				String name = from.getString("name");
            	SnapComment scomment = new SnapComment(cid, time, comment, id, name);
            	retval.add(scomment);
			}
			
			return retval;
		}
		catch (JSONException je)
		{
			Log.e(Constants.LOG_TAG, "JSONException", je);
			throw new UserException(R.string.error_json, je);
		}
    }
}
