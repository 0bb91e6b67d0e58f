/*
 * Builds and shows a MaterialDialog for progress messages: app name as title, the given message as
 * content, a rounded-corner background, and cancelling disabled.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.os.Build;
import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;

public class MyProgressDialog
	{
	public static MaterialDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable)
		{
		MaterialDialog dialog = new MaterialDialog.Builder(context)
			.title(R.string.app_name)
			.content(message)
			.cancelable(false)
			.build();
		// The setTextAppearance overload that takes only a style id exists from API 23, so the
		// title style and the faded content are applied only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			dialog.getTitleView().setTextAppearance(R.style.TitleTextAppearance);
			dialog.getContentView().setAlpha(0.6f);
			}
		Window window = dialog.getWindow();
		window.setBackgroundDrawableResource(R.drawable.dialog_corners);
		dialog.show();
		return (dialog);
		}
	}
