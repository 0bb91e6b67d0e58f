/*
 * Lists, copies, moves and deletes photos and videos, and turns listing replies into SnapImage
 * maps for display. getImages picks the source: with Constants.fotoFolio set it pages through the
 * Facebook Graph API with getFacebookImages, and otherwise it defers to SnapAlbumOperations.get.
 * fromJSON then converts the array. Facebook items go one by one through fromFacebookJSON, whose
 * helpers pick the largest rendition that fits the screen. Drive items have their file fields
 * mapped and their display URLs derived from thumbnailLink. Each Drive call here runs login first,
 * so an expired session is refreshed before Account.getDrive is used.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapImageOperations extends SnapBasicOperations 
{
	public static void delete(
		Context			context, 
		Account			account,
		String			id) 
		throws UserException
	{
		SnapAlbumOperations.delete(context, account, id);
	}
	
	/**
	 * A move is a copy into the target folder followed by deleting the source; if copy throws, the
	 * delete is never reached and the source is left in place.
	 */
	public static void move(
		Context			context, 
		Account			account,
		String			id,
		String			currentID,
		SnapImage		image)
		throws UserException
	{
		copy(context, account, id, currentID, image);
		SnapAlbumOperations.delete(context, account, currentID);
	}
	
	/**
	 * Copies file currentID into folder id with Drive's files().copy, naming the copy after the
	 * image's description. If the IOException message contains EOFException, it signs in again and
	 * retries the copy once. A failed retry, or any other IOException, becomes a UserException
	 * with error_json.
	 */
	public static void copy(
		Context			context, 
		Account			account,
		String			id,
		String			currentID,
		SnapImage		image)
		throws UserException
	{
		try
		{
			login(context, account);

			String title = (String) image.get("description");
			File file = new File();
			file.setTitle(title);
			// The new File carries only a title and a single parent, so the copy is placed in
			// folder id under that title.
			List<ParentReference> parents = new ArrayList<>();
			ParentReference parent = new ParentReference();
			parent.setId(id);
			parents.add(parent);
			file.setParents(parents);
			Drive service = Account.getDrive(context);
			Drive.Files.Copy request = service.files().copy(currentID, file);
			file = request.execute();
		}
		catch (IOException je)
		{
			Bravazo.log("", je);
			if (je.getMessage().contains("EOFException"))
			{
				try
				{
					login(context, account);
					String title = (String) image.get("description");
					File file = new File();
					file.setTitle(title);
					List<ParentReference> parents = new ArrayList<>();
					ParentReference parent = new ParentReference();
					parent.setId(id);
					parents.add(parent);
					file.setParents(parents);
					Drive service = Account.getDrive(context);
					Drive.Files.Copy request = service.files().copy(currentID, file);
					file = request.execute();
					return;
				}
				catch (IOException je2)
				{
				}
			}
			throw new UserException(R.string.error_json, je);
		}
	}
	
	/**
	 * Starts a paged fetch with an empty accumulator and no request, so the first page's request
	 * is built from the album id.
	 */
	public static JSONArray getFacebookImages(Context context, Bravazo bravazo, SnapAlbum snapAlbum)
			throws UserException
	{
		return getFacebookImages(context, bravazo, snapAlbum, new JSONArray(), null);
	}
	
	/**
	 * Fetches one page and calls itself with the next-page request, adding each page's data
	 * entries to retArray. It stops when no pages remain or when retArray holds more than 3000
	 * entries. The first request depends on the album id: PHOTOS reads the user's uploaded photos,
	 * VIDEOS reads uploaded videos with video fields, and any other id reads that album's photos,
	 * 200 per page.
	 */
	public static JSONArray getFacebookImages(Context context, Bravazo bravazo, SnapAlbum snapAlbum, JSONArray retArray, GraphRequest request)
		throws UserException
	{
		Bundle parameters;
		GraphResponse response;
		try
		{
			if (request == null)
			{
				String id = (String) snapAlbum.get("id");
				String path;
				parameters = new Bundle();
				parameters.putString("fields", "can_delete,created_time,name,width,height,images,updated_time");
				parameters.putString("limit", "200");
				if ("PHOTOS".equals(id))
				{
					path = "/me/photos/uploaded";
				}
				else if ("VIDEOS".equals(id))
				{
					// Replaces the photo field list set above with the fields a video entry needs.
					parameters.putString("fields", "source,title,created_time,description,updated_time,thumbnails");
					parameters.putString("type", "uploaded");
					path = "/me/videos";
				}
				else
				{
					path = "/" + id + "/photos";
				}

				request = new GraphRequest(AccessToken.getCurrentAccessToken(), path);
				request.setParameters(parameters);
			}

			response = request.executeAndWait();
			// A Graph error is logged and its exception thrown; the catch below wraps it, like
			// every other failure here, in a UserException with error_json.
			if (response.getError() != null)
			{
				Bravazo.log("Dev - Facebook error: " + response.getError().getErrorCode() + " " + response.getError().getErrorMessage() + "\n" + response.getError());
				throw response.getError().getException();
			}
			JSONObject resp = response.getJSONObject();
			JSONArray retval = resp.getJSONArray("data");
			if (retval != null)
			{
				for (int i = 0; i < retval.length(); i++)
					retArray.put(retval.get(i));
				Bravazo.log("Dev - got data for images results: " + retval.length());
			}
			// The limit is checked only after a whole page is added, so it can be passed by up to
			// one page; for example, 2900 entries plus a page of 200 returns 3100.
			if (retArray.length() > 3000)
				return retArray;
			// A null next-page request means the last page has been read, which ends the
			// recursion.
			request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
			if (request != null)
				return getFacebookImages(context, bravazo, snapAlbum, retArray, request);

			return retArray;
		}
		catch (Throwable t)
		{
			Bravazo.log("Dev -", t);
			throw new UserException(R.string.error_json, t);
		}
    }
	
	public static JSONArray getImages(Context context, Bravazo bravazo, SnapAlbum snapAlbum, int numImages)
		throws UserException
	{
    	if (Constants.fotoFolio)
    		return getFacebookImages(context, bravazo, snapAlbum);
		return SnapAlbumOperations.get(context, bravazo.getAccount(), (String) snapAlbum.get("id"));
	}
    
   	/**
   	 * Lists at most one non-trashed child of folder id, treating null or "/" as Drive's root; the
   	 * id INTERESTINGNESS switches the query to items shared with the user. The FileList's string
   	 * form is parsed as JSON so that its items array can be returned.
   	 */
   	public static JSONArray getFirstImage(
		Context				context,
   		Account				account, 
		String				id)
   		throws UserException
   	{
   		try
   		{
   			if (id == null || id.equals("/"))
   				id = "root";
        	login(context, account);

        	Drive service = Account.getDrive(context);
        	Drive.Files.List request = service.files().list();
			request.setMaxResults(1);
        	request.setFields("items(mimeType,id,title,modifiedDate,createdDate,ownerNames,fileSize,fileExtension,editable,imageMediaMetadata,thumbnailLink,downloadUrl),nextPageToken");
        	String query = "'" + id + "' in parents and trashed=false";
        	if (id.equals("INTERESTINGNESS"))
        		query = "sharedWithMe";
        	request.setQ(query);
        	FileList files = request.execute();
					
			return new JSONObject(files.toString()).getJSONArray("items");
   		}
		catch (IOException je)
		{
			Bravazo.log("", je);
			// An IOException whose message contains "401" maps to error_invalidsession; any other
			// maps to error_json.
			if (je.getMessage().contains("401"))
				throw new UserException(R.string.error_invalidsession, je);
			throw new UserException(R.string.error_json, je);
		}
		catch (JSONException je)
		{
			Bravazo.log("", je);
			throw new UserException(R.string.error_json, je);
		}
    }

	
	/**
	 * An object with a source field is taken as a video and anything else as a photo. The id is
	 * decoded and then encoded, so "a b" and "a%20b" both end up as "a%20b". If id, source,
	 * thumbnails or images is missing, the error is logged and null is returned, and fromJSON
	 * drops that item.
	 */
	public static SnapImage fromFacebookJSON(Context context, JSONObject obj, int screenSize)
		throws UserException
	{
		try
		{
			SnapImage image = new SnapImage();
			image.put("id", Uri.encode(Uri.decode(obj.getString("id"))));
			if (obj.has("source"))
			{
				image.put("type", "video");
				image.put("name", "file.mp4");
				image.put("description", obj.optString("title"));
				image.put("description2", obj.optString("description"));
				image.put("source", obj.getString("source"));
				JSONArray thumbnails = obj.getJSONObject("thumbnails").getJSONArray("data");
				// url is the largest preferred thumbnail that fits the screen and thumbnail the
				// largest up to 640 px; when none fits 640, thumbnail reuses url.
				image.put("url", getFacebookVideoImage(thumbnails, screenSize));
				image.put("thumbnail", getFacebookVideoImage(thumbnails, 640));
				if (image.get("thumbnail") == null)
					image.put("thumbnail", image.get("url"));
			}
			else
			{
				image.put("type", "photo");
				image.put("name", "file.jpg");
				image.put("description", obj.optString("name"));
				image.put("can_delete", obj.optBoolean("can_delete", false));
				image.put("w", obj.optInt("width"));
				image.put("h", obj.optInt("height"));
				JSONArray images = obj.getJSONArray("images");
				// url fits the screen's longer side, while thumbnail is capped at 380 px.
				image.put("url", getFacebookImage(images, screenSize));
				image.put("thumbnail", getFacebookImage(images, 380));
			}
			image.put("modifiedDate", obj.optString("updated_time"));
			image.put("createdDate", obj.optString("created_time"));
			return image;
		}
		catch (JSONException je)
		{
			Bravazo.log("", je);
			return null;
		}
	}
	
	/**
	 * Returns the source of the largest rendition whose longer side is at most screenSize, or null
	 * if none fits; for renditions of 2048, 960 and 480 px and a screenSize of 1080, it returns
	 * the 960 px source. Entries with no size are never picked, because the first candidate must
	 * be larger than 0.
	 */
	public static String getFacebookImage(JSONArray images, int screenSize)
	{
		String retval = null;
		int size = 0;
		for (int i = 0; i < images.length(); i++)
		{
			JSONObject obj = images.optJSONObject(i);
			if (obj != null)
			{
				int objsize = Math.max(obj.optInt("height"), obj.optInt("width"));
				if (objsize <= screenSize && objsize > size)
				{
					retval = obj.optString("source");
					if (retval != null)
						size = objsize;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Works like getFacebookImage, but only entries flagged is_preferred are candidates, and the
	 * uri field is returned instead of source.
	 */
	public static String getFacebookVideoImage(JSONArray images, int screenSize)
	{
		String retval = null;
		int size = 0;
		for (int i = 0; i < images.length(); i++)
		{
			JSONObject obj = images.optJSONObject(i);
			if (obj != null)
			{
				int objsize = Math.max(obj.optInt("height"), obj.optInt("width"));
				if (objsize <= screenSize && objsize > size && obj.optBoolean("is_preferred", false))
				{
					retval = obj.optString("uri");
					if (retval != null)
						size = objsize;
				}
			}
		}
		return retval;
	}
	
	/**
	 * Asks the Graph API for the video's source field by its id; any failure, including a Graph
	 * error, is logged and gives null.
	 */
	public static String getFacebookVideoURL(Context context, SnapImage image)
	{
		try
		{
			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + image.get("id"));
			Bundle parameters = new Bundle();
			parameters.putString("fields", "source");
			request.setParameters(parameters);
			GraphResponse response = request.executeAndWait();
			if (response.getError() != null)
			{
				Bravazo.log("Dev - Facebook error: " + response.getError().getErrorCode() + " " + response.getError().getErrorMessage() + "\n" + response.getError());
				throw response.getError().getException();
			}
			JSONObject resp = response.getJSONObject();
			return resp.getString("source");
		}	
		catch (Throwable e)
		{
			Bravazo.log("", e);
		}
		return null;
	}

	public static String shorten(String URL)
	{
		return URL;
	}
	
	
	/**
	 * Sizes images for the screen's longer side, so a 1080x1920 display gives 1920. In fotoFolio
	 * mode each item goes through fromFacebookJSON and items that fail are dropped. Otherwise
	 * Drive items are mapped: folders are kept, files only with a known photo or video extension,
	 * and any item whose title starts with a dot is skipped. Each kept item records its position
	 * in the input as sequence.
	 */
	public static List<SnapImage> fromJSON(Context context, JSONArray photos)
    	throws UserException
	{
		try
		{
	        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics displaymetrics = new DisplayMetrics();
	        wm.getDefaultDisplay().getMetrics(displaymetrics);
	        int width = displaymetrics.widthPixels;
	        int height = displaymetrics.heightPixels;
	        int size = width;
	        if (height > width)
	        	size = height;
	            
			if (Constants.fotoFolio)
	        {
				int count = photos.length();
	        	List<SnapImage> retval = new ArrayList<SnapImage>();
	        	for (int y = 0; y < count; y++)
	        	{
		            JSONObject photo = photos.getJSONObject(y);
		            SnapImage image = fromFacebookJSON(context, photo, size);
		            if (image != null)
		            {
		            	image.put("sequence", y);
		            	retval.add(image);
		            }
	        	}
				return retval;
	        }

	        PreferenceManager.getDefaultSharedPreferences(context);

        	int count = photos.length();
        	List<SnapImage> retval = new ArrayList<SnapImage>();
	        for (int y = 0; y < count; y++)
	        {
	            JSONObject photo = photos.getJSONObject(y);
	            SnapImage image = new SnapImage();
	            image.put("id", Uri.encode(Uri.decode(photo.getString("id"))));

	            if (photo.has("mimeType") && photo.getString("mimeType").equals("application/vnd.google-apps.folder"))
	            {
	            	image.put("type", "folder");
	            	if (photo.has("ownerNames"))
	            		image.put("shared", true);
	            }
	            else
	            {
	            	// A file without a fileExtension, or with an extension not in the list below,
	            	// is skipped; the extension is lower-cased first, so "JPG" counts as a photo
	            	// and "txt" is dropped.
	            	if (!photo.has("fileExtension"))
	            		continue;
	            	String ext = photo.getString("fileExtension");
	            	ext = ext.toLowerCase();
	            	if (ext.equals("jpg") || ext.equals("jpeg"))
		            	image.put("type", "photo");
	            	else if (ext.equals("png"))
		            	image.put("type", "photo");
	            	else if (ext.equals("gif"))
		            	image.put("type", "photo");
	            	else if (ext.equals("webp"))
		            	image.put("type", "photo");
	            	else if (ext.equals("heic"))
		            	image.put("type", "photo");
	            	else if (ext.equals("mp4"))
		            	image.put("type", "video");
	            	else if (ext.equals("mov"))
		            	image.put("type", "video");
	            	else if (ext.equals("wmv"))
		            	image.put("type", "video");
	            	else if (ext.equals("m4v"))
		            	image.put("type", "video");
	            	else if (ext.equals("avi"))
		            	image.put("type", "video");
	            	else if (ext.equals("mkv"))
		            	image.put("type", "video");
	            	else if (ext.equals("mts"))
		            	image.put("type", "video");
	            	else if (ext.equals("3gp"))
		            	image.put("type", "video");
	            	else if (ext.equals("mpg"))
		            	image.put("type", "video");
	            	else if (ext.equals("mpeg"))
		            	image.put("type", "video");
	            	else if (ext.equals("m2ts"))
		            	image.put("type", "video");
	            	else if (ext.equals("webm"))
		            	image.put("type", "video");
					else if (ext.equals("3gpp"))
		            	image.put("type", "video");
	            	else if (ext.equals("nef"))
		            	image.put("type", "photo");
	            	else if (ext.equals("crw"))
		            	image.put("type", "photo");
	            	else if (ext.equals("cr2"))
		            	image.put("type", "photo");
	            	else if (ext.equals("arw"))
		            	image.put("type", "photo");
	            	else if (ext.equals("dng"))
		            	image.put("type", "photo");
	            	else if (ext.equals("orf"))
		            	image.put("type", "photo");
	            	else if (ext.equals("raf"))
		            	image.put("type", "photo");
	            	else if (ext.equals("pef"))
		            	image.put("type", "photo");
	            	else if (ext.equals("srw"))
		            	image.put("type", "photo");
	            	else if (ext.equals("rw2"))
		            	image.put("type", "photo");
	            	else
	            		continue;
	            }
            	// The title is URL-decoded before the dot check, and that check drops folders too.
            	// ext keeps the text from the last dot onward, so "IMG_1.JPG" gives ".JPG"; a
            	// title with no dot gives the whole title as ext, and folders get an empty ext.
            	if (photo.has("title") && !photo.isNull("title"))
            	{
            		String title = photo.getString("title");
            		title = Uri.decode(title);
            		if (title.startsWith("."))
            			continue;
            		image.put("description", title);
            		image.put("name", title);
            		if (!image.get("type").equals("folder"))
            		{
	            		int extidx = title.lastIndexOf(".");
	            		if (extidx > 0)
		            		image.put("ext", title.substring(extidx));
	            		else
		            		image.put("ext", title);
            		}
            		else
	            		image.put("ext", "");
            	}

            	image.put("type", image.get("type"));
	            
	            if (photo.has("modifiedDate"))
	            	image.put("modifiedDate", photo.getString("modifiedDate"));
	            if (photo.has("createdDate"))
	            	image.put("createdDate", photo.getString("createdDate"));
	            if (photo.has("ownerNames"))
	            {
	            	// Only the first owner name is kept.
	            	image.put("username", photo.getJSONArray("ownerNames").getString(0));
	            }
	            if (photo.has("fileSize"))
	            	image.put("size", photo.getString("fileSize"));
	            if (photo.has("imageMediaMetadata"))
	            	image.put("imageMediaMetadata", photo.getJSONObject("imageMediaMetadata").toString());
	            if (photo.has("videoMediaMetadata"))
	            	image.put("videoMediaMetadata", photo.getJSONObject("videoMediaMetadata").toString());
	            // The "=s220" token in thumbnailLink is replaced: thumbnail gets 320, tvurl 2048,
	            // and url a size based on the screen's longer side. Up to 900 gives 800, up to
	            // 1100 gives 1024, up to 1400 gives 1280, and up to 1800 gives 1600. Below 2000
	            // gives 1800 unless Constants.AMAZON_TV is set; anything else gives 2048. A 1920
	            // screen gets "=s1800", and a link without "=s220" is left unchanged in all three
	            // URLs.
	            if (photo.has("thumbnailLink"))
	            {
	            	String s = "2048";
	            	if (size <= 900)
		            	s = "800";
	            	else if (size <= 1100)
		            	s = "1024";
	            	else if (size <= 1400)
		            	s = "1280";
	            	else if (size <= 1800)
		            	s = "1600";
	            	else if (size < 2000 && !Constants.AMAZON_TV)
		            	s = "1800";
	            	String url = photo.getString("thumbnailLink");
	            	image.put("thumbnail", url.replace("=s220", "=s320"));
	            	image.put("url", url.replace("=s220", "=s" + s));
	            	image.put("tvurl", url.replace("=s220", "=s2048"));
	            }
	            if (photo.has("editable"))
	            	image.put("editable", photo.getBoolean("editable"));
            	
	            image.put("sequence", y);
	            retval.add(image);
	        }
	        
	        // Folders sort before files and among themselves by lower-cased name; any two files
	        // compare equal, and because Collections.sort is stable they keep their listing order.
	        Collections.sort(retval, new Comparator<SnapImage>()
	        {
				@Override
				public int compare(SnapImage left, SnapImage right)
				{
					boolean leftisfolder = "folder".equals(left.get("type")); 
					boolean rightisfolder = "folder".equals(right.get("type"));
					if (leftisfolder && rightisfolder)
					{
						String leftname = (String) left.get("name");
						String rightname = (String) right.get("name");
	            		return leftname.toLowerCase().compareTo(rightname.toLowerCase());
					}
					else if (leftisfolder && !rightisfolder)
						return -1;
					else if (!leftisfolder && rightisfolder)
						return 1;
					else
						return 0;
				}
			});
	        
	        return retval;
		}
		catch (JSONException je)
		{
			// Any missing or mistyped field in a Drive item fails the whole conversion with
			// error_json.
			Bravazo.log("JSONException", je);
			throw new UserException(R.string.error_json, je);
		}
    }
}
