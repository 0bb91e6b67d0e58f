/*
 * Returns the photo object of a JSON reply when its stat field is "ok" and an empty object for any
 * other stat; a missing field is rethrown as a UserException with error_json.
 */
package com.bravazo.gfolio.operations;

import android.net.Uri;
import android.util.Log;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapEXIFOperations extends SnapBasicOperations
{
	public static JSONObject getEXIF(
   		Account			account,
		String			id) 
   		throws UserException
   	{
   		// A TreeMap keeps the request parameters ordered by key.
   		Map args = new TreeMap();

   		args.put("format", Uri.encode("json"));
   		args.put("photo_id", id);
   		args.put("method", Uri.encode("flickr.photos.getExif"));
   		   	
   		JSONObject jobj = new JSONObject();
   		try
   		{
   			if (Constants.DEBUG_HTTP)
   			{
   				Log.e(Constants.LOG_TAG, "JSON: " + jobj.toString(3));
   			}
   			String stat = jobj.getString("stat");
   			if (!"ok".equals(stat))
   				return new JSONObject();
   			return jobj.getJSONObject("photo");
   		}
   		catch (JSONException je)
   		{
   			Log.e(Constants.LOG_TAG, "JSONException", je);
   			throw new UserException(R.string.error_json, je);
   		}
   	}
}
