/*
 * Shows an upload form with a preview of one image, in one of two modes chosen by whether the
 * starting intent carries an "account" extra. With that extra, the image is read from the file
 * returned by Upload.getFile, the album comes from the "album" extra, and the album picker is
 * hidden. Without it, the stored account is restored and albums are loaded into a spinner. The
 * spinner preselects the album saved under the "UploadGallery" preference that
 * UploadDataActivity.onClick writes. The shared EXTRA_STREAM image is decoded and its bytes are
 * copied into the Upload.getFile file. setLimit then shows or hides a remaining-quota notice for
 * that file's size.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.adapters.AlbumListAdapter;
import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.UploadStatAsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class UploadActivity extends Activity implements OnClickListener
{
	private Bravazo		m_bravazo		= null;
	/**
	 * Assigned only in the branch where the account arrives in the intent.
	 */
	private SnapAlbum		m_album			= null;
	private Bitmap			m_bitmap		= null;

	private MaterialDialog	m_progressDialog	= null;
	private TextView		m_title				= null;
	private TextView		m_description		= null;
	private TextView		m_tags				= null;
	private CheckBox		m_private			= null;
	/**
	 * Stays true when the account comes from the intent and is set to false when the activity
	 * starts from a shared stream.
	 */
	private boolean			m_fileBased			= true;

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);

		Intent intent = getIntent();
		Account account = (Account) intent.getSerializableExtra("account");
		// No "account" extra means the screen was opened with a shared image, so the account must
		// come from storage.
		if (account == null)
		{
			m_fileBased = false;
			boolean error = false;
			try
			{
				account = Account.restore(this);
			}
			catch (Throwable ts)
			{
				error = true;
			}
			// A restore that throws and a restore that returns null are handled the same way.
			if (error != false || account == null)
			{
				// The form is hidden so that only the dialog is visible; choosing the button opens
				// SelectAlbumActivity, and cancelling just closes this screen.
				findViewById(R.id.topmost).setVisibility(View.GONE);
				MaterialDialog dialog = new MaterialDialog.Builder(this).title(R.string.start_app).content(R.string.start_full)
						.positiveText(R.string.start_app).onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								Intent mainIntent = new Intent();
								mainIntent.setClass(UploadActivity.this, SelectAlbumActivity.class);
								startActivity(mainIntent);
								finish();
							}
						}).cancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								finish();
							}
						}).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
			else
			{
				m_bravazo = Bravazo.getInstance(this, account);
				SnapAlbum[] albums = null;
				try
				{
					// If loading albums fails, the error is shown and onCreate returns before any
					// view wiring, the image copy or the stats task.
					albums = m_bravazo.getAlbums(this, 0, false);
				}
				catch (UserException ex)
				{
					Constants.showError(this, (ex).getResourceText(), Constants.DURATION_ERROR);
					finish();
					return;
				}
				Spinner spinner = (Spinner) findViewById(R.id.galleries);
				AlbumListAdapter adapter = new AlbumListAdapter(this, m_bravazo, albums);
				spinner.setAdapter(adapter);
				spinner.setPrompt("Select Set");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				String user = prefs.getString("currentUser", null);
				// The key suffix is the current user, or nothing when no user is stored, so each
				// user keeps a separate last-used album.
				String lastGallery = prefs.getString("UploadGallery" + (user == null ? "" : user), null);
				int i = 0;
				int pos = -1;
				if (lastGallery != null)
				{
					// Matches on album id; if no id matches, pos stays -1 and the spinner keeps
					// its default first entry.
					for (SnapAlbum album : albums)
					{
						if (lastGallery.equals(album.get("id")))
						{
							pos = i;
							break;
						}
						i++;
					}
				}
				if (pos != -1)
					spinner.setSelection(pos, false);

				Uri uri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
				try
				{
					// The stream is opened a second time below because decodeStream consumes the
					// first one, and the copy needs the bytes from the start.
					m_bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
					InputStream input = getContentResolver().openInputStream(uri);
					// The append flag is false, so any earlier content of the upload file is
					// overwritten instead of extended.
					OutputStream output = new FileOutputStream(Upload.getFile(this), false);
					byte[] buffer = new byte[8192];
					int n;
					// read returns -1 at end of stream, which ends the loop; each chunk is up to
					// 8192 bytes.
					while ((n = input.read(buffer)) > 0)
					{
						output.write(buffer, 0, n);
					}
					output.flush();
					output.close();
					input.close();
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
		else
		{
			Spinner spinner = (Spinner) findViewById(R.id.galleries);
			spinner.setVisibility(View.GONE);
			findViewById(R.id.galleriesLabel).setVisibility(View.GONE);

			m_bravazo = Bravazo.getInstance(this, account);
			m_album = (SnapAlbum) intent.getSerializableExtra("album");
			try
			{
				// In this mode the image file is expected to have been written already before the
				// activity started.
				m_bitmap = BitmapFactory.decodeFile(Upload.getFile(this).getAbsolutePath());
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		findViewById(R.id.upload).setOnClickListener(this);
		m_title = (TextView) findViewById(R.id.title);
		m_description = (TextView) findViewById(R.id.description);
		m_tags = (TextView) findViewById(R.id.tags);
		m_private = (CheckBox) findViewById(R.id.isPrivate);
		m_private.setChecked(false);
		ImageView iv = (ImageView) findViewById(R.id.image);
		iv.setImageBitmap(m_bitmap);
		// Reached after either branch unless album loading failed and onCreate returned early.
		new UploadStatAsyncTask(this, m_bravazo).execute();
	}

	@Override
	public void onClick(View v)
	{
	}

	/**
	 * Any exception from dismiss is logged, so it cannot escape into onPause.
	 */
	public void stopProgress()
	{
		if (m_progressDialog != null)
		{
			try
			{
				m_progressDialog.dismiss();
			}
			catch (Exception ex)
			{
				Bravazo.log("", ex);
			}
		}
	}

	@Override
	protected void onPause()
	{
		// The dialog is dismissed before the superclass pause runs.
		stopProgress();
		super.onPause();
	}

	/**
	 * Integer division makes the notice appear for any left below 30720; for example, left 20000
	 * gives 19, so the notice is shown. The photo size is the upload file's length divided by
	 * 1024.
	 */
	public void setLimit(long total, long left)
	{
		if ((left / 1024) < 30)
		{
			StringBuilder builder = new StringBuilder();
			long size = Upload.getFile(this).length() / 1024;
			builder.append("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head><body text=\"").append("white").append("\">");
			builder.append("You currently have <b>");
			builder.append(left);
			builder.append(" KB</b>");
			builder.append(" remaining out of <b>");
			builder.append(total);
			builder.append(" KB</b>.");
			builder.append(" Uploading this photo will use ");
			// The size turns red when what would remain is under 1024. For example, left 1200 with
			// size 300 leaves 900, which is red; left 20000 with size 500 leaves 19500, which is
			// bold only.
			if (left - size < 1024)
				builder.append("<font color=\"red\"><b>");
			else
				builder.append("<b>");
			builder.append(size);
			builder.append(" KB</b>");
			if (left - size < 1024)
				builder.append("</font>");
			builder.append(".");
			builder.append("</body></html>");
			WebView vw = (WebView) findViewById(R.id.limitLeft);
			vw.setBackgroundColor(Color.TRANSPARENT);
			vw.setVisibility(View.VISIBLE);
			vw.loadData(builder.toString(), "text/html", "utf-8");
		}
		else
		{
			findViewById(R.id.limitLeft).setVisibility(View.GONE);
		}
	}
}
