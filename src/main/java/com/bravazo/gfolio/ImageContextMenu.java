/*
 * Static actions behind an image's context menu: showing comments and info, saving, sending images
 * or a link, moving or copying, and deleting. Most actions show a MaterialDialog progress dialog,
 * start an async task and return the dialog, which the caller must hold in order to dismiss it.
 * showImageInfo returns null because it only starts InfoActivity. Move and copy launch
 * MoveActivity for a result with request code 204 and differ only by the copy extra. Deletes first
 * ask for confirmation; on yes, they hand a progress dialog to the activity, which must implement
 * IProgress, and then start a delete task.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.tasks.DeleteAsyncTask;
import com.bravazo.gfolio.tasks.DeletePhotosAsyncTask;
import com.bravazo.gfolio.tasks.GetImageSaveAsyncTask;
import com.bravazo.gfolio.tasks.GetImageSendAsyncTask;
import com.bravazo.gfolio.tasks.GetImagesSendAsyncTask;
import com.bravazo.gfolio.tasks.SendImageUrlTask;
import com.bravazo.gfolio.tasks.ShowImageCommentsAsyncTask;

import java.util.List;

public class ImageContextMenu
{
	public static MaterialDialog showImageComments(final Activity activity, final Bravazo account, SnapAlbum album, SnapImage image)
	{
		// The dialog is shown before the task starts, so the returned dialog is the only handle
		// for closing it.
		MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		String imageId = (String) image.get("id");

		new ShowImageCommentsAsyncTask(activity, album, image, account, imageId).execute();
		return progressDialog;
	}


	public static MaterialDialog showImageInfo(final Activity activity, final Bravazo account, SnapAlbum album, SnapImage image)
	{
		String imageId = (String) image.get("id");

		Intent intent = new Intent();
		intent.setClass(activity, InfoActivity.class);
		intent.putExtra("account", account.getAccount());
		intent.putExtra("image", image);
		// A failure while building the file URL is only printed, and InfoActivity still starts
		// without a filename extra.
		try {
			intent.putExtra("filename", account.getImageFileURL(activity, (String) album.get("id"), imageId, image.getURLForType(activity, "image"), false));
		} catch (Throwable t) {
			t.printStackTrace();
		}
		activity.startActivity(intent);
		return null;
	}

	public static MaterialDialog saveImage(final Activity activity, final Bravazo account, SnapAlbum album, SnapImage image)
	{
		MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.savingtext), true, false);
		// Passes the "image" type string, the same one showImageInfo uses with getURLForType.
		new GetImageSaveAsyncTask(activity, account, album, image, "image").execute();
		return progressDialog;
	}

	public static MaterialDialog sendImage(final Activity activity, final Bravazo account, SnapAlbum album, SnapImage image)
	{
		MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		new GetImageSendAsyncTask(activity, account, album, image, "image").execute();
		return progressDialog;
	}

	public static MaterialDialog sendImages(final Activity activity, final Bravazo account, SnapAlbum album, List<SnapImage> image)
	{
		MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.loading), true, false);
		new GetImagesSendAsyncTask(activity, account, album, image, "image").execute();
		return progressDialog;
	}

	public static MaterialDialog sendImageURL(final Activity activity, final Bravazo account, SnapAlbum album, SnapImage image)
	{
		String message = activity.getResources().getString(R.string.menu_send);
		MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), message, true, false);
		// Only the image's "link" entry is sent; the account and album arguments are not used
		// here.
		new SendImageUrlTask(activity, (String)image.get("link")).execute();
		return progressDialog;
	}

	public static void move(final Activity activity, final Bravazo account, SnapAlbum album, List<SnapImage> image)
	{
		Intent intent = new Intent();
		intent.setClass(activity, MoveActivity.class);
		intent.putExtra("account", account.getAccount());
		intent.putExtra("album", album);
		// The list travels as an Object array extra.
		intent.putExtra("image", image.toArray());
		// Request code 204 marks the result when MoveActivity returns; copy uses the same code and
		// is told apart by its copy extra.
		activity.startActivityForResult(intent, 204);
	}

	public static void copy(final Activity activity, final Bravazo account, SnapAlbum album, List<SnapImage> image)
	{
		Intent intent = new Intent();
		intent.setClass(activity, MoveActivity.class);
		intent.putExtra("account", account.getAccount());
		intent.putExtra("album", album);
		intent.putExtra("image", image.toArray());
		intent.putExtra("copy", true);
		activity.startActivityForResult(intent, 204);
	}

	public static void delete(final Activity activity, final Bravazo account, final boolean album, final String id)
	{
		// Defaults folder to false.
		delete(activity, account, album, id, false);
	}

	public static void delete(final Activity activity, final Bravazo account, final boolean album, final String id, final boolean folder)
	{
		// Nothing is deleted until the user confirms; choosing no just closes the dialog.
		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.title(R.string.menu_delete)
				.content(R.string.message_areyousure)
				.positiveText(R.string.dialog_yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						MaterialDialog progress;
						if (album)
							progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.deleting), true, false);
						else if (folder)
							progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.deleting), true, false);
						else
							progress = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.deleting), true, false);

						((IProgress) activity).setProgress(progress);

						new DeleteAsyncTask(activity, account, album, id).execute();
					}
				})
				.negativeText(R.string.dialog_no).build();
		// The background is set before show so that the rounded-corner drawable is already applied
		// when the dialog appears.
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}

	public static void deleteMultiple(final Activity activity, final Bravazo account, final List<SnapImage> images)
	{
		// Every "#" in the confirmation string is replaced with the number of images, such as 3
		// for a three-image list.
		String text = activity.getResources().getString(R.string.message_areyousure).replace("#", "" + images.size());
		MaterialDialog dialog = new MaterialDialog.Builder(activity)
				.title(R.string.menu_delete)
				.content(text)
				.positiveText(R.string.dialog_yes)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						MaterialDialog progressDialog = MyProgressDialog.show(activity, activity.getResources().getString(R.string.app_name), activity.getResources().getString(R.string.deleting), true, false);
						((IProgress) activity).setProgress(progressDialog);
						// Unlike the single delete, this hands the progress dialog to the task as
						// well as to the activity.
						new DeletePhotosAsyncTask(activity, account, images, progressDialog).execute();
					}
				})
				.negativeText(R.string.dialog_no).build();
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
	}
}
