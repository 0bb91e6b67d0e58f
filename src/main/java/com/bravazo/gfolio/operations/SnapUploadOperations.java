/*
 * Creates files in a Google Drive folder. Both upload paths build their content and pass it to
 * insert, which sets the title, the description and a single parent folder, then executes the
 * insert on the account's Drive client. Any IOException is logged and rethrown as a UserException
 * carrying the error_json message.
 */
package com.bravazo.gfolio.operations;

import android.content.Context;
import android.net.Uri;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.SDKHelper;
import com.bravazo.gfolio.data.UploadData;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.storage.Account;

import java.io.IOException;
import java.net.URLConnection;
import java.util.Collections;

/** Uploads to a Drive folder (Drive flavour only: fotoFolio does not offer uploads). */
public class SnapUploadOperations
{
	/** Uploads the local file image into folder id under the name filename; returns the new file's id. */
	public static String upload(Context context, Account account, String id, String title, String description,
			String tags, boolean isPrivate, String filename, String image) throws UserException
	{
		try
		{
			// The MIME type is guessed from the local path's extension, so photo.jpg gives
			// image/jpeg; the Drive file is named after filename.
			return insert(context, id, filename, description, new FileContent(URLConnection.guessContentTypeFromName(image), new java.io.File(image)));
		}
		catch (IOException e)
		{
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/** Uploads one queued file or content uri into its folder and marks it complete. */
	public static void upload(Context context, UploadData ud) throws UserException
	{
		try
		{
			Uri uri = Uri.parse(ud.m_url);
			// The resolver reports the type of a content uri; when it has none, the type is
			// guessed from the extension in the uri text.
			String type = context.getContentResolver().getType(uri);
			if (type == null)
				type = URLConnection.guessContentTypeFromName(ud.m_url);
			// Without a caption the Drive title is the uri's last segment, so a uri ending in
			// DCIM/IMG_1.jpg gives IMG_1.jpg.
			String title = ud.m_caption != null ? ud.m_caption : uri.getLastPathSegment();
			insert(context, ud.m_album, title, ud.m_description, new InputStreamContent(type, context.getContentResolver().openInputStream(uri)));
			// Progress and status are set only after execute returns, so a failed upload keeps the
			// entry's previous state.
			ud.m_progress = 100;
			ud.m_status = UploadData.STATE_COMPLETE;
		}
		catch (IOException e)
		{
			Bravazo.log("", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	public static String getRealPathFromURI(Context context, Uri uri)
	{
		return SDKHelper.getRealPathFromURI(context, uri);
	}

	private static String insert(Context context, String folder, String title, String description, AbstractInputStreamContent content) throws IOException
	{
		File file = new File();
		file.setTitle(title);
		file.setDescription(description);
		ParentReference parent = new ParentReference();
		parent.setId(folder);
		// The new file gets exactly one parent, the given folder id; insert returns the id that
		// Drive assigns.
		file.setParents(Collections.singletonList(parent));
		return Account.getDrive(context).files().insert(file, content).execute().getId();
	}
}
