/*
 * Lets the user write a comment on one photo and submit it in the background. The account, the
 * photo identifier and an optional local image file arrive as intent extras. If the file decodes,
 * it is shown with rounded corners as a preview. Pressing add opens a progress dialog and starts
 * AddCommentAsyncTask, which is handed this activity, an IProgress implementation.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import com.bravazo.gfolio.tasks.AddCommentAsyncTask;

public class AddCommentActivity extends Activity implements IProgress
{
	private MaterialDialog m_progressDialog = null;
	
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
		setContentView(R.layout.addcomment);
		
		final Intent intent = getIntent();
		final Bravazo smugmug = Bravazo.getInstance(this, (Account)intent.getSerializableExtra("account"));
		final String photo = intent.getStringExtra("photo");
		final String filename = intent.getStringExtra("filename");
		ImageView imageView = (ImageView)findViewById(R.id.image);
		if (filename != null)
		{
			Bitmap bitmap = BitmapFactory.decodeFile(filename);
			// decodeFile returns null for a missing or unreadable file, which leaves the image
			// view empty.
			if (bitmap != null)
				imageView.setImageBitmap(Bravazo.getRoundedCornerBitmap(this, bitmap));
		}
		((Button)findViewById(R.id.add)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				String comment = ((EditText)findViewById(R.id.comment)).getText().toString();
				// Input made only of whitespace counts as empty and shows the no-comment error
				// instead of sending.
				if (comment != null && !comment.trim().equals(""))
				{
					String title = getResources().getString(R.string.addcomment_button);
					String message = getResources().getString(R.string.adding);
					m_progressDialog = MyProgressDialog.show(AddCommentActivity.this, title, message, true, false);
		            new AddCommentAsyncTask(AddCommentActivity.this, smugmug, photo, comment).execute();
				}
				else
				{
					Constants.showError(AddCommentActivity.this, R.string.error_nocomment, Constants.DURATION_ERROR);
				}
			}
	    });
	}
	
	@Override
	public void stopProgress()
	{
        if (m_progressDialog != null)
        {
    		try
			{
        		m_progressDialog.dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setProgress(MaterialDialog progressDialog)
	{
		m_progressDialog = progressDialog;
	}

    @Override
    protected void onPause()
    {
    	// Dismisses any open progress dialog before leaving the foreground; errors from dismiss
    	// are only printed.
    	stopProgress();
        super.onPause();
    }
}
