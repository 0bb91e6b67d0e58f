/*
 * Starts an OAuth device-authorization login. The background step posts the client id and the
 * email and Drive scopes as a form to the device-code endpoint and returns the raw reply body as a
 * string. onPostExecute stops progress, then either reports the failure recorded in m_exception or
 * parses the JSON reply. The parsed device code, user code, verification URL, an absolute expiry
 * time and a polling interval go to AltLoginActivity.displayDeviceCode. The activity must be an
 * AltLoginActivity that implements IProgress.
 */
package com.bravazo.gfolio.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bravazo.gfolio.AltLoginActivity;
import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.IProgress;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.http.HttpHelpers;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class LoginTVAsyncTask extends AsyncTask<Object, Void, Object>
{
	private Activity			m_activity		= null;
	/**
	 * Set by doInBackground on failure; onPostExecute treats non-null as failure and ignores the
	 * result.
	 */
	private UserException		m_exception		= null;
	private String				m_code			= null;
	private String				m_token			= null;
	private String				m_refreshToken	= null;
	private String				m_oldUser		= null;
	private boolean				m_addAccount	= false;
	private boolean				m_editAccount	= false;
	private String				m_newUser		= "";

	public LoginTVAsyncTask(Activity activity)
	{
		m_activity = activity;
	}

	@Override
	protected Object doInBackground(Object... params)
	{
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_activity);
			ByteArrayOutputStream baos = null;
			try
			{
				SharedPreferences.Editor editor = settings.edit();
				// The flag is committed before the request is sent, so it stays set even when the
				// request fails.
				editor.putBoolean("deviceAuth", true);
				editor.commit();
				//
				// Set up http client
				//
				HttpParams httpParams = new BasicHttpParams();
				// Connect and read timeouts are 20 seconds each, with an 8 KB socket buffer and
				// redirects followed.
				HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
				HttpConnectionParams.setSoTimeout(httpParams, 20000);
				HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
				HttpClientParams.setRedirecting(httpParams, true);
				HttpProtocolParams.setUserAgent(httpParams, "com.bravazo.fotofolio2/1.0 (gzip)");
				HttpClient httpclient = new DefaultHttpClient(httpParams);
				String request = "https://accounts.google.com/o/oauth2/device/code";

				HttpRequestBase requestBase = new HttpPost(request);

				// Both scopes are URL-encoded and joined by a literal '+', which form encoding
				// reads as a space, so the server gets a space-separated scope list.
				String data = "client_id=" + Uri.encode(Constants.OAUTH_CLIENTID_TV) + "&scope=" + Uri.encode("https://www.googleapis.com/auth/userinfo.email") + "+" +
						Uri.encode("https://www.googleapis.com/auth/drive");
				StringEntity entity = new StringEntity(data);
				((HttpPost) requestBase).setEntity(entity);
				requestBase.setHeader("Content-Type", "application/x-www-form-urlencoded");

				HttpResponse response = httpclient.execute(requestBase);
				StatusLine responseStatus = response.getStatusLine();
				// On a non-200 status the code is handed to processStatusCode; if that throws, the
				// Throwable catch rethrows it unchanged, and if it returns, the body is still
				// read.
				if (responseStatus.getStatusCode() != 200)
				{
					Bravazo.log("HTTP call status: " + responseStatus);
					HttpHelpers.processStatusCode(new Account(), responseStatus.getStatusCode());
				}

				HttpEntity responseEntity = response.getEntity();
				InputStream is = responseEntity.getContent();
				baos = new ByteArrayOutputStream();
				// Reads the body in 512-byte chunks until read returns -1.
				byte[] buffer = new byte[512];
				int amount = -1;
				while ((amount = is.read(buffer)) != -1)
				{
					baos.write(buffer, 0, amount);
				}
				is.close();
				// consumeContent releases the connection resources held by the entity.
				responseEntity.consumeContent();
				response.setEntity(null);
			}
			catch (ClientProtocolException e)
			{
				Bravazo.log("ClientProtocolException", e);
				// Library and protocol errors become a UserException with error_json, while a
				// UserException thrown inside is passed on unchanged.
				throw new UserException(R.string.error_json, e);
			}
			catch (IllegalStateException e)
			{
				Bravazo.log("IllegalStateException", e);
				throw new UserException(R.string.error_json, e);
			}
			catch (Throwable t)
			{
				Bravazo.log(" http helpers throwable", t);
				if (t instanceof UserException)
					throw (UserException) t;
				else
					throw new UserException(R.string.error_json, t);
			}
			if (Constants.DEBUG_HTTP)
			{
				Bravazo.log("HTTP response data: " + new String(baos.toByteArray()));
			}
			// The body is decoded with the platform default charset.
			return new String(baos.toByteArray());
		}
		catch (UserException ex)
		{
			m_exception = ex;
			Bravazo.log("", ex);
		}
		catch (Throwable t)
		{
			// Unexpected failures get code 600, which makes onPostExecute offer to mail the stack
			// trace.
			m_exception = new UserException(600, R.string.error_json, t);
			Bravazo.log(null, t);
		}
		// Null is returned only on failure, always together with a non-null m_exception.
		return null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		((IProgress) m_activity).stopProgress();
		// Failure reporting matches the login task: mail the log in FORCE_DEBUG, offer to mail the
		// trace for code 600, otherwise show an OK dialog.
		if (m_exception != null)
		{
			Bravazo.log("e", m_exception);
			if (Constants.FORCE_DEBUG)
			{
				Constants.sendEmail(m_activity, Bravazo.m_logBuilder.toString());
			}
			else if (m_exception.getCode() == 600)
			{
				MaterialDialog dialog = new MaterialDialog.Builder(m_activity).title("Error").content("An unexpected error happened during the login.  Sending the error to the developer can help get this fixed.  Do you want to send this now?").positiveText(R.string.dialog_yes)
						.onPositive(new MaterialDialog.SingleButtonCallback()
						{
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which)
							{
								StringWriter sw = new StringWriter();
								PrintWriter pw = new PrintWriter(sw);
								m_exception.getCause().printStackTrace(pw);
								Constants.sendEmail(m_activity, sw.toString());
							}
						}).negativeText(R.string.dialog_no).build();
				dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_corners);
				dialog.show();
			}
			else
			{
				Constants.showOKDialog(m_activity, R.string.dialog_error, m_exception.getResourceText());
			}
		}
		else
		{
			try
			{
				JSONObject json = new JSONObject(result.toString());
				String device_code = json.getString("device_code");
				String user_code = json.getString("user_code");
				String verification_url = json.getString("verification_url");
				// expires_in is in seconds and becomes an absolute time in milliseconds; for
				// example, 1800 gives now + 1,800,000 ms.
				long expires = System.currentTimeMillis() + 1000*json.getInt("expires_in");
				// Adds one second to the reply's interval before converting it, so an interval of
				// 5 gives 6000 ms between polls.
				long interval = (json.getInt("interval")+1)*1000;
				((AltLoginActivity) m_activity).displayDeviceCode(device_code, user_code, verification_url, expires, interval);
			}
			catch (Throwable t)
			{
				// A missing key, a wrong type or malformed JSON all end in the same generic
				// error_json dialog.
				Constants.showOKDialog(m_activity, R.string.dialog_error, R.string.error_json);
			}

		}
	}
}
