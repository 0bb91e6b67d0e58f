/*
 * Shows comments in a plain ListView with a CommentAdapter, built from the account's Bravazo
 * instance and the array passed in the intent.
 */
package com.bravazo.gfolio;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.bravazo.gfolio.adapters.CommentAdapter;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

/**
 * The comments of a photo or album, as ShowImageCommentsAsyncTask hands them over (extras "comments", "account").
 */
public class CommentsActivity extends SnapCompatLockActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bravazo bravazo = Bravazo.getInstance(this, (Account)intent.getSerializableExtra("account"));
		Object[] comments = (Object[])intent.getSerializableExtra("comments");
		// A missing extra becomes an empty array, so the list shows nothing instead of failing.
		if (comments == null)
			comments = new Object[0];

		ListView list = new ListView(this);
		list.setAdapter(new CommentAdapter(this, bravazo, comments));
		setContentView(list);
	}
}
