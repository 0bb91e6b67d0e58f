/*
 * An ExoPlayer HTTP source that logs the account in before each open and sends its session as a
 * bearer token. Connect and read timeouts are 8000 ms, and redirects between HTTP and HTTPS are
 * not followed.
 */
package com.bravazo.gfolio;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;

public class MyHttpDataSource extends DefaultHttpDataSource 
	{
	Bravazo mBravazo = null;
	Context mContext = null;
	
	public MyHttpDataSource(Context context, Bravazo bravazo, HttpDataSource.RequestProperties defaultRequestProperties) 
		{
		super("com.bravazo.fotofolio2/1.0 (gzip)", 8000, 8000, false, defaultRequestProperties);
		mContext = context;
		mBravazo = bravazo;
		}
	
	@Override
	public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException 
		{
        try
			{
        	// A login failure is only logged, and the request still goes out with whatever session
        	// the account holds.
        	SnapBasicOperations.login(mContext, mBravazo.getAccount());
			}
		catch (UserException e)
			{
			Bravazo.log("", e);
			}
		setRequestProperty("Authorization", "Bearer "+mBravazo.getAccount().getSession());
		return super.open(dataSpec);
		}
	}
