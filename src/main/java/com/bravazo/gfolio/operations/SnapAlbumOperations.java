/*
 * Creates, deletes, lists and converts albums using either the Facebook Graph API or Google Drive,
 * with the Constants.fotoFolio flag chosen at each public entry point. Drive paths first call the
 * inherited login, then fetch the shared Drive client from Account, and turn failures into
 * UserException with a string resource id. Listing returns raw JSON arrays that callers turn into
 * SnapAlbum maps through fromJSON or fromFacebookJSON, which return null for entries to skip.
 * Fixed pseudo-albums such as MYCOMPUTER, ROOTPHOTOS and INTERESTINGNESS are built locally, and
 * get recognizes them by id. Per-user preferences cache the My Computer folder id.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapAlbumOperations extends SnapBasicOperations
{
	
	/**
	 * Posts a new album named title to the current user's albums using the current access token,
	 * and returns the id from the response body. Any failure, including a missing JSON body or id,
	 * becomes a UserException with error_json. context is not used.
	 */
	public static String createFacebook(Context context, String title) throws UserException
	{
		try
		{
			Bundle bundle = new Bundle();
			bundle.putString("name", title);
			GraphRequest request = new GraphRequest(
					AccessToken.getCurrentAccessToken(),
					"/me/albums",
					bundle,
					HttpMethod.POST);
			// executeAndWait blocks the calling thread until the Graph response arrives.
			GraphResponse response = request.executeAndWait();
			String id = response.getJSONObject().getString("id");
			return id;
		}
		catch (Throwable e)
		{
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Creates a Drive folder titled title under parent and returns its new id. In Facebook mode,
	 * parent and account are ignored and an album is created instead. A null or "/" parent maps to
	 * Drive's "root" alias, so create(ctx, acc, "/", "Trips") makes a top-level folder.
	 */
	public static String create(Context context, Account account, String parent, String title) throws UserException
	{
		if (Constants.fotoFolio)
			return createFacebook(context, title);

		if (parent == null || parent.equals("/"))
			parent = "root";
		login(context, account);
    	Drive driveService = Account.getDrive(context);
    	try
    	{
			File file = new File();
			file.setTitle(title);
			// This MIME type makes Drive create a folder rather than an empty file; get and
			// fromJSON use the same string to tell folders apart.
			file.setMimeType("application/vnd.google-apps.folder");
			List<ParentReference> parents = new ArrayList<ParentReference>(1);
			ParentReference ref = new ParentReference();
			ref.setId(parent);
			parents.add(ref);
			file.setParents(parents);
        	file = driveService.files().insert(file).execute();
        	String newId = file.getId();
        	return newId;    		
		}
		catch (IOException e)
		{
    		// Only errors whose message mentions EOFException get the retry below; any other IO
    		// error is logged and reported at once.
    		if (!e.getMessage().contains("EOFException"))
    		{
        		Bravazo.log("", e);
        		throw new UserException(R.string.error_json, e);
    		}
    		
    		//on EOFException, retry the insert once
    		try
    		{
    			File file = new File();
    			file.setTitle(title);
    			file.setMimeType("application/vnd.google-apps.folder");
    			List<ParentReference> parents = new ArrayList<ParentReference>(1);
    			ParentReference ref = new ParentReference();
    			ref.setId(parent);
    			parents.add(ref);
    			file.setParents(parents);
        		file = driveService.files().insert(file).execute();
        		String newId = file.getId();
        		return newId;    		
    		}
    		catch (IOException e2)
    		{
        		// A second failure is not retried again and surfaces as error_json.
        		throw new UserException(R.string.error_json, e2);
    		}
		}
	}
	
	/**
	 * Deletes the Drive item with the given id, mapping null or "/" to root. On a 401 or
	 * EOFException message it clears the saved session time, logs in again, reloads the Drive
	 * client and tries exactly once more. Other IO errors, or a failed retry, become error_json.
	 */
	public static void delete(Context context, Account account, String folder) throws UserException
	{
		if (folder == null || folder.equals("/"))
			folder = "root";
		login(context, account);
    	Drive driveService = Account.getDrive(context);
    	try
    	{
    		delete(driveService, folder);
    	}
		catch (IOException e)
		{
			Bravazo.log("", e);
    		if (e.getMessage().contains("401") || e.getMessage().contains("EOFException"))
    		{
    			// The retry runs on d2, a client fetched after the reload, rather than on the
    			// client whose call just failed.
    			SDKHelper.deleteSessionTime(context);
    			login(context, account);
    			Account.reloadDrive(context);
    	    	Drive d2 = Account.getDrive(context);
    	    	try
    	    	{
    	    		delete(d2, folder);
    	    	}
    			catch (IOException e2)
    			{
    				Bravazo.log("", e2);
    	    		throw new UserException(R.string.error_json, e2);
    			}
    		}
    		else
    			throw new UserException(R.string.error_json, e);
    	}
	}
	
	/**
	 * Issues the Drive delete call and lets IOException reach the caller, which decides whether to
	 * retry.
	 */
	private static void delete(Drive driveService, String folder) throws IOException
	{
		driveService.files().delete(folder).execute();
	}

	/**
	 * Starts a fresh paged fetch of the user's Facebook albums with an empty accumulator.
	 */
	public static JSONArray getFacebook(Context context) throws UserException
	{
		return getFacebook(context, new JSONArray(), null);
	}

	/**
	 * Collects albums across pages by recursion. Each call runs request, or on the first call
	 * builds one with the field list and limit 200. It appends that page's data items to result,
	 * then follows the NEXT paging request. result is both changed in place and returned. With
	 * full pages, five pages give exactly 1000, which is not above the limit, so a sixth page is
	 * fetched and paging stops at 1200.
	 */
	public static JSONArray getFacebook(Context context, JSONArray result, GraphRequest request) throws UserException
	{
		try
		{
			if (request == null)
			{
				request = new GraphRequest(
						AccessToken.getCurrentAccessToken(),
						"/me/albums");
				Bundle bundle = new Bundle();
				bundle.putString("fields", "can_upload,count,cover_photo,created_time,description,name,updated_time");
				bundle.putString("limit", "200");

				request.setParameters(bundle);
			}
			GraphResponse response = request.executeAndWait();
			if (response.getError() != null)
			{
				Bravazo.log("Facebook error: " + response.getError().getErrorCode() + " " + response.getError().getErrorMessage());
				// A Graph error is rethrown so the catch below logs it and wraps it as error_json.
				throw response.getError().getException();
			}

			JSONArray array = response.getJSONObject().getJSONArray("data");

			if (array != null)
			{
				for (int i = 0; i < array.length(); i++)
				{
					result.put(array.get(i));
				}
			}
			//stop paging once more than 1000 albums are collected
			if (result.length() > 1000)
				return result;
			// getRequestForPagedResults returns null after the last page, which ends the
			// recursion.
			request  = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
			if (request != null)
			{
				return getFacebook(context, result, request);
			}
			else
				return result;
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}
	
	/**
	 * Lists the children of a Drive folder id as a JSON array of file metadata, or Facebook albums
	 * in that mode. Besides real ids it accepts null or "/" (root, folders only), MYCOMPUTER,
	 * ROOTPHOTOS, INTERESTINGNESS, and SEARCH followed by a term. IO errors whose message contains
	 * 401 become error_invalidsession; other IO and JSON errors become error_json.
	 */
	public static JSONArray get(Context context, Account account, String folder) throws UserException
	{
		if (Constants.fotoFolio)
			return getFacebook(context);

		try
		{
			if (folder == null || folder.equals("/"))
				folder = "root";
			Bravazo.log("Getting files for: " + folder);
			login(context, account);
			Drive drive = Account.getDrive(context);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The current user name is appended to the preference keys, so each user keeps a
			// separate cached My Computer id and timestamp. A missing user gives the bare keys.
			String user = prefs.getString("currentUser", null);
			if (user == null)
				user = "";
	        if ("MYCOMPUTER".equals(folder))
	        {
	        	// MYCOMPUTER is swapped for the cached real id, so from here on the query targets
	        	// that folder. The cache is only filled by the lookup during a root listing, so
	        	// without one this returns an empty array.
	        	folder = prefs.getString("myComputer"+user, null);
	        	if (folder == null)
	        		return new JSONArray();
	        }
	        else if ("root".equals(folder))
	        {
	        	//refresh the cached "My Computer" folder id at most every 6 hours
	        	long time = prefs.getLong("myComputerTime"+user, 0);
	        	// 1000*3600*6 is 21,600,000 ms, which fits in int arithmetic. A timestamp never
	        	// set reads as 0, so the first root listing always runs the lookup.
	        	if (System.currentTimeMillis()-time > 1000*3600*6)
	        	{
		        	boolean myComp = false;
		        	try
		        	{
		        		Drive.Files.List list = drive.files().list();
		        		// Two results are enough because only the first match is used.
		        		list.setMaxResults(2);
		        		list.setQ("title = 'My Computer' and mimeType = 'application/vnd.google-apps.folder'");
			        	FileList fileList = list.execute();
				        if (fileList != null && fileList.getItems() != null && fileList.getItems().size() > 0)
				        {
				        	File file = fileList.getItems().get(0);
				        	String id = file.getId();
				        	if (id != null)
				        	{
				            	SharedPreferences.Editor editor = prefs.edit();
				            	editor.putString("myComputer"+user, id);
				            	editor.putLong("myComputerTime"+user, System.currentTimeMillis());
				            	SDKHelper.commit(editor);
				        		myComp = true;
				        	}
			        	}
		        	}
			        catch (Throwable e)
			        {
			    		Bravazo.log("", e);
			        }
		        	// When no folder is found or the lookup throws, the cached id is removed but
		        	// the timestamp is still updated, so the lookup waits another six hours.
		        	if (!myComp)
		        	{
		            	SharedPreferences.Editor editor = prefs.edit();
		            	editor.remove("myComputer"+user);
		            	editor.putLong("myComputerTime"+user, System.currentTimeMillis());
		            	SDKHelper.commit(editor);
		        	}
	        	}
	        }

			// By default the query lists non-trashed children of folder. For root it narrows to
			// folders only. ROOTPHOTOS replaces the whole query with non-folder files directly in
			// root.
			String query = "'"+folder + "' in parents and trashed=false";
			if ("root".equals(folder))
				query = query + " and mimeType = 'application/vnd.google-apps.folder'";
	        else if ("ROOTPHOTOS".equals(folder))
			{
				query = "'root' in parents and trashed=false and mimeType != 'application/vnd.google-apps.folder'";
			}
			Drive.Files.List list = drive.files().list();
			list.setMaxResults(1000);
			// The fields mask limits the response to these item properties plus nextPageToken,
			// which the paging below needs.
			list.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,videoMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
			if (folder.equals("INTERESTINGNESS"))
			{
				list.setOrderBy("modifiedDate desc");
				// sharedWithMe replaces the parent query, so INTERESTINGNESS lists everything
				// shared with the user, most recently modified first.
				query = "sharedWithMe";
			}
			else if (folder.startsWith("SEARCH"))
			{
				//escape backslashes and quotes so the term stays inside the query string literal
				String term = folder.substring("SEARCH".length()).replace("\\", "\\\\").replace("'", "\\'");
				list.setSpaces("drive");
				// Search runs in the drive space with no sort order on this first page. For the
				// term a'b, the escaped text a\'b goes into both the title and full-text clauses.
				query = "trashed=false and title contains '"+term+"' or fullText contains '"+term+"'";
			}
			else
			{
				// Ordinary folders sort by modification time, newest first.
				list.setOrderBy("modifiedDate desc");
			}
			list.setQ(query);
	    	com.google.api.services.drive.model.FileList fileList = list.execute();
	    	// The Drive model is serialized to JSON text and reparsed into org.json, so pages can
	    	// be merged as JSONArray.
	    	JSONArray files = new JSONObject(fileList.toString()).getJSONArray("items");
			//fetch up to 5 further pages
			if (files != null && fileList.getNextPageToken() != null)
			{
				// Each follow-up page repeats the size, fields and query with the previous page's
				// token. It always sets newest-first order, searches included. Items are appended
				// to files in page order, so up to six pages of at most 1000 items each come back.
				list = drive.files().list();
				list.setMaxResults(1000);
				list.setOrderBy("modifiedDate desc");
				list.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,videoMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
				list.setQ(query);
				list.setPageToken(fileList.getNextPageToken());
		    	fileList = list.execute();
		    	JSONArray files2 = new JSONObject(fileList.toString()).getJSONArray("items");
		    	if (files2 != null)
		    	{
		    		try
		    		{
		    	        for (int i=0; i<files2.length(); ++i)
		    	        {
		    	        	Object value = files2.getJSONObject(i);
		    	        	files.put(value);
		    	        }
		    		}
		    		catch (JSONException e)
		    		{
		    			Bravazo.log("", e);
		    		}
		    	}
		    	// Each nested level runs only when the previous page parsed and Drive reported
		    	// another page token.
		    	if (files2 != null && fileList.getNextPageToken() != null)
				{
					list = drive.files().list();
					list.setMaxResults(1000);
					list.setOrderBy("modifiedDate desc");
					list.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,videoMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
					list.setQ(query);
					list.setPageToken(fileList.getNextPageToken());
			    	fileList = list.execute();
			    	JSONArray files3 = new JSONObject(fileList.toString()).getJSONArray("items");
			    	if (files3 != null)
			    	{
			    		try
			    		{
			    	        for (int i=0; i<files3.length(); ++i)
			    	        {
			    	        	Object value = files3.getJSONObject(i);
			    	        	files.put(value);
			    	        }
			    		}
			    		catch (JSONException e)
			    		{
			    			Bravazo.log("", e);
			    		}
			    	}
			    	if (files3 != null && fileList.getNextPageToken() != null)
					{
						list = drive.files().list();
						list.setMaxResults(1000);
						list.setOrderBy("modifiedDate desc");
						list.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,videoMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
						list.setQ(query);
						list.setPageToken(fileList.getNextPageToken());
				    	fileList = list.execute();
				    	JSONArray files4 = new JSONObject(fileList.toString()).getJSONArray("items");
				    	if (files4 != null)
				    	{
				    		try
				    		{
				    	        for (int i=0; i<files4.length(); ++i)
				    	        {
				    	        	Object value = files4.getJSONObject(i);
				    	        	files.put(value);
				    	        }
				    		}
				    		catch (JSONException e)
				    		{
				    			Bravazo.log("", e);
				    		}
				    	}
				    	if (files4 != null && fileList.getNextPageToken() != null)
						{
							list = drive.files().list();
							list.setMaxResults(1000);
							list.setOrderBy("modifiedDate desc");
							list.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,videoMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
							list.setQ(query);
							list.setPageToken(fileList.getNextPageToken());
					    	fileList = list.execute();
					    	JSONArray files5 = new JSONObject(fileList.toString()).getJSONArray("items");
					    	if (files5 != null)
					    	{
					    		try
					    		{
					    	        for (int i=0; i<files5.length(); ++i)
					    	        {
					    	        	Object value = files5.getJSONObject(i);
					    	        	files.put(value);
					    	        }
					    		}
					    		catch (JSONException e)
					    		{
					    			Bravazo.log("", e);
					    		}
					    	}
					    	// This sixth page is the last one fetched; its nextPageToken is not
					    	// followed.
					    	if (files5 != null && fileList.getNextPageToken() != null)
							{
								list = drive.files().list();
								list.setMaxResults(1000);
								list.setOrderBy("modifiedDate desc");
								list.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,videoMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
								list.setQ(query);
								list.setPageToken(fileList.getNextPageToken());
						    	fileList = list.execute();
						    	JSONArray files6 = new JSONObject(fileList.toString()).getJSONArray("items");
						    	if (files6 != null)
						    	{
						    		try
						    		{
						    	        for (int i=0; i<files6.length(); ++i)
						    	        {
						    	        	Object value = files6.getJSONObject(i);
						    	        	files.put(value);
						    	        }
						    		}
						    		catch (JSONException e)
						    		{
						    			Bravazo.log("", e);
						    		}
						    	}
							}
				    	}
		    	    }
		    	}
		    	Bravazo.log("returning files count: " + files.length());
			}
	
			if (files != null)
			{
				Bravazo.log("Returning " + files.length() + " files for: " + folder);
			}
	
			return files;
		}
		catch (IOException e)
		{
			Bravazo.log("", e);
			if (e.getMessage().contains("401"))
				throw new UserException(R.string.error_invalidsession, e);
			throw new UserException(R.string.error_json, e);
		}
		catch (JSONException e)
		{
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}

	}

	/**
	 * Maps a Graph album object to a folder SnapAlbum. Albums with count 0 or no count give null
	 * so callers can drop them. Any other failure, such as a missing id or name, is logged and
	 * also yields null rather than throwing.
	 */
	public static SnapAlbum fromFacebookJSON(JSONObject json) throws UserException
	{
		try
		{
			int count = json.optInt("count");
			if (count == 0)
				return null;

			SnapAlbum a = new SnapAlbum();
			a.put("type", "folder");
			a.put("id", json.get("id"));
			a.put("title", json.get("name"));
			a.put("createdDate", json.opt("created_time"));
			a.put("can_upload", json.optBoolean("can_upload"));
			a.put("count", count);
			a.put("modifiedDate", json.optString("updated_time"));

			// Only the cover photo's id is kept, and only when the album has a cover.
			JSONObject coverPhoto = json.optJSONObject("cover_photo");
			if (coverPhoto != null)
				a.put("coverPhoto", coverPhoto.optString("id"));
			return a;
		}
		catch (Throwable e)
		{
			Bravazo.log("", e);
			return null;
		}
	}

	/**
	 * Converts a Drive item from get into a folder SnapAlbum, returning null for any non-folder so
	 * callers can filter out photos. The title is URI-decoded, and modifiedDate falls back to
	 * createdDate. Missing required keys or wrong types throw error_json, unlike the Facebook
	 * variant, which returns null.
	 */
	public static SnapAlbum fromJSON(JSONObject json) throws UserException
	{
		if (Constants.fotoFolio)
			return fromFacebookJSON(json);

		try
		{
			SnapAlbum a = new SnapAlbum();
			String mimeType = json.getString("mimeType");
			if (mimeType.equals("application/vnd.google-apps.folder"))
				a.put("type", "folder");
			else
				return null;
			
			a.put("id", json.getString("id"));
			a.put("title", Uri.decode(json.getString("title")));
			if (json.has("modifiedDate"))
				a.put("modifiedDate", json.getString("modifiedDate"));
			else if (json.has("createdDate"))
				a.put("modifiedDate", json.getString("createdDate"));
			if (json.has("createdDate"))
				a.put("createdDate", json.getString("createdDate"));
			if (json.has("editable"))
			a.put("editable", json.getBoolean("editable"));
			return a;
		}
		catch (Throwable e)
		{
			Bravazo.log("Exception", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Returns a new empty array whatever the arguments; no request is made.
	 */
	public static JSONArray getContacts (Context context, Account account) throws UserException
	{
		JSONArray files = new JSONArray();
		return files;
	}

	/**
	 * Builds a contact entry keyed by user_id, with name as both title and username. Entries
	 * without a user_id, or with a null one, yield null; a missing name throws error_json.
	 */
	public static SnapAlbum fromContactJSON(JSONObject json)
			throws UserException {
		try
		{
			SnapAlbum a = new SnapAlbum();
			a.put("contact", true);
			if(json.has("user_id") && !json.isNull("user_id")) {
				a.put("id", json.getString("user_id"));
				a.put("title", json.getString("name"));
				a.put("username", json.getString("name"));
			}else {
				return null;
			}
			return a;
		}
		catch (JSONException e)
		{
			Log.e(Constants.LOG_TAG, "JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}


	/**
	 * True only for the five listed ids, so Drive ids and PHOTOS, VIDEOS, MYCOMPUTER and
	 * ROOTPHOTOS give false. The id must be a String or absent for the cast to succeed.
	 */
	public static boolean isOtherAlbum(SnapAlbum album)
	{
		String id = (String) album.get("id");
		if ("CONTACTS".equals(id))
			return true;
		if ("FAVORITES".equals(id))
			return true;
		if ("INTERESTINGNESS".equals(id))
			return true;
		if ("CONTACTLIST".equals(id))
			return true;
		if ("GROUPLIST".equals(id))
			return true;
		
		return false;
	}

	/**
	 * Builds the fixed all-photos entry, with sequence 0 against 1 for the videos entry.
	 */
	public static SnapAlbum getFacebookPhotos(Context c)
	{
		SnapAlbum a = new SnapAlbum();
		a.put("id", "PHOTOS");
		a.put("title", c.getResources().getString(R.string.set_allphotos));
		a.put("sequence", 0);
		return a;
	}

	/**
	 * Builds the fixed all-videos entry under the VIDEOS id, titled from resources.
	 */
	public static SnapAlbum getFacebookVideos(Context c)
	{
		SnapAlbum a = new SnapAlbum();
		a.put("id", "VIDEOS");
		a.put("title", c.getResources().getString(R.string.set_allvideos));
		a.put("sequence", 1);
		return a;
	}

	/**
	 * Builds the MYCOMPUTER entry, which get resolves to the cached folder id. This entry and the
	 * next two carry count -1 and the fixed modified strings 9996, 9997 and 9998 instead of real
	 * data.
	 */
	public static SnapAlbum getMyComputer(Context c)
	{
		String myComp = c.getResources().getString(R.string.set_mycomputer);
		SnapAlbum a = new SnapAlbum();
		a.put("id", "MYCOMPUTER");
		a.put("count", -1);
		a.put("title", myComp);
		a.put("modified", "9996");
		a.put("sequence", 1);
		a.put("path", "/.MYCOMPUTER");
		return a;
	}

	/**
	 * Builds the ROOTPHOTOS entry, which get answers with the non-folder files directly in root.
	 */
	public static SnapAlbum getRootPhotos(Context c)
	{
		String rootphotos = c.getResources().getString(R.string.set_rootphotos);
		SnapAlbum a = new SnapAlbum();
		a.put("id", "ROOTPHOTOS");
		a.put("count", -1);
		a.put("title", rootphotos);
		a.put("modified", "9997");
		a.put("sequence", 0);
		a.put("path", "/.ROOTPHOTOS");
		return a;
	}

	/**
	 * Builds the INTERESTINGNESS entry, which get answers with items shared with the user; its
	 * path /.SHARED differs from its id.
	 */
	public static SnapAlbum getSharedAlbum(Context c)
	{
		String interestingness = c.getResources().getString(R.string.set_exploreshared);
		SnapAlbum a = new SnapAlbum();
		a.put("id", "INTERESTINGNESS");
		a.put("count", -1);
		a.put("title", interestingness);
		a.put("sequence", 2);
		a.put("modified", "9998");
		a.put("path", "/.SHARED");
		return a;
	}

	/**
	 * Always returns null; account, page and term are not used.
	 */
	public static Object getImages(Account account, int page, String term) throws UserException
	{
		return null;
	}

	/**
	 * Always returns null without using any of its arguments.
	 */
	public static Object getStats(String date, int page,	int per_page, int total)	throws UserException
	{
		return null;
	}
}
