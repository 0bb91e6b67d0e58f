/*
 * Uploads the app's accumulated in-memory log to a Google Forms response endpoint. The background
 * step splits the log buffer into chunks and posts them with Apache HttpClient as URL-encoded
 * UTF-8 form fields. It then logs the response status and starts a fresh log buffer. The result
 * step only stops progress; a failure is logged and stored in m_exception, but no dialog is shown.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;

import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendLogsAsyncTask extends CustomAsyncTask<Object, Void, Object>
{
	private Activity	m_activity	= null;
	private UserException	m_exception	= null;

	public SendLogsAsyncTask(Activity activity)
	{
		m_activity = activity;
	}

	// Posts the log to a form, split into up to five 16384-character fields
	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			String log = Bravazo.m_logBuilder.toString();
			String log1 = null;
			String log2 = null;
			String log3 = null;
			String log4 = null;
			String log5 = null;
			if (log.length() <= 16384)
				log1 = log;
			else
			{
				log1 = log.substring(0, 16384);
				log2 = log.substring(16384);
			}
			// Each level keeps the first 16384 characters and passes the rest down. A
			// 40000-character log gives chunks of 16384, 16384 and 7232 and leaves log4 and log5
			// null. Text past 81920 characters is not posted.
			if (log2 != null)
			{
				if (log2.length() > 16384)
				{
					log3 = log2.substring(16384);
					log2 = log2.substring(0, 16384);
				}
				if (log3 != null)
				{
					if (log3.length() > 16384)
					{
						log4 = log3.substring(16384);
						log3 = log3.substring(0, 16384);
					}
					if (log4 != null)
					{
						if (log4.length() > 16384)
						{
							log5 = log4.substring(16384);
							log4 = log4.substring(0, 16384);
						}
						if (log5 != null)
						{
							if (log5.length() > 16384)
							{
								log5.substring(16384);
								log5 = log5.substring(0, 16384);
							}
						}
					}
				}
			}

			List<NameValuePair> params2 = new ArrayList<NameValuePair>();
			// The first chunk is always sent, even when the log is empty; later chunks are added
			// only when non-null, each under its own fixed field key.
			params2.add(new BasicNameValuePair("entry.901310429", log1));
			Bravazo.log("Alex - request log 1: " + log1.length());
			if (log2 != null)
			{
				params2.add(new BasicNameValuePair("entry.1338578296", log2));
				Bravazo.log("Alex - request log 2: " + log2.length());
			}
			if (log3 != null)
				params2.add(new BasicNameValuePair("entry.1995830535", log3));
			if (log4 != null)
				params2.add(new BasicNameValuePair("entry.1177675991", log4));
			if (log5 != null)
				params2.add(new BasicNameValuePair("entry.1613191488", log5));
			params2.add(new BasicNameValuePair("fvv", "1"));
			
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params2, "UTF-8");
			HttpClient client = new DefaultHttpClient();
			String url = "https://docs.google.com/forms/d/e/YOUR_FORM_ID/formResponse";
			HttpPost p = new HttpPost(url);
			p.setEntity(entity);
			p.setHeader("Content-Type", "application/x-www-form-urlencoded");
			p.setHeader("User-Agent", "com.bravazo.fotofolio2/1.0 (gzip)");
			p.setHeader("Accept", "*/*");
			Bravazo.log("Alex - making request to " + url);

			// execute blocks until the server responds; the status is logged but not checked.
			HttpResponse response = client.execute(p);
			StatusLine status = response.getStatusLine();

			Bravazo.log("Alex - status: " + status.getStatusCode() + " " + status.toString());
			// The buffer is reset after any response, whatever the status code; if the request
			// throws, the catch runs instead and the log is kept.
			Bravazo.m_logBuilder = new StringBuilder();
		}
		catch (Throwable e)
		{
			Bravazo.log("Alex - Exception happend during send logs", e);
			m_exception = new UserException(R.string.error_unexpected);
		}
		return null;
	}

	protected void onPostExecute(Object image)
	{
		((IProgress) m_activity).stopProgress();
	}
}
