/*
 * Builds a query URL from a method name and a parameter map, fetches it over HTTP, and parses the
 * body as a JSON object. When a file path is given, it uploads that JPEG as a raw POST instead.
 * callJSON assembles the URL and passes the map to getHTTPData. getHTTPData configures a new
 * client for each call, requires status 200 and reads the whole body into memory. Every failure,
 * whether network, status or parse, reaches the caller as a UserException with the JSON error
 * text.
 */
package com.bravazo.gfolio.http;

import com.bravazo.gfolio.Constants;
import com.bravazo.gfolio.R;
import com.bravazo.gfolio.exceptions.UserException;
import com.bravazo.gfolio.operations.Bravazo;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelpers
{
	private static final int	HTTP_STATUS_OK	= 200;

	public static JSONObject callJSON(String uri, String method, Map<String, String> mapParms) throws UserException
	{
		// A null path means a plain GET.
		return callJSON(uri, method, mapParms, null);
	}

	public static JSONObject callJSON(String uri, String method, Map<String, String> mapParms, String path) throws UserException
	{
		// Values are URL-encoded but keys are not. For example, method "a.b" with {x: "1 2"} gives
		// uri?method=a.b&x=1%202.
		String urlCall = uri + "?method=" + method;
		for (String key : mapParms.keySet())
		{
			String value = mapParms.get(key);
			urlCall += "&" + key + "=" + Uri.encode(value);
		}
		// The method is added only after the URL is built, so it does not appear twice in the
		// query, but uploads still get it as a header. The caller's map is changed, so it must be
		// mutable.
		mapParms.put("method", method);
		Bravazo.log("Making HTTP call with url: " + urlCall);
		try
		{
			String data = getHTTPData(uri, urlCall, mapParms, path);
			return new JSONObject(data);
		}
		catch (JSONException e)
		{
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	protected static String getHTTPData(String uri, String urlCall, Map<String, String> mapParms, String path) throws UserException
	{
		ByteArrayOutputStream baos = null;
		try
		{
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
			// Both connecting and reading time out after 20 seconds. Redirects are not followed,
			// so a 3xx reply fails the 200 check below.
			HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
			HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpClientParams.setRedirecting(httpParams, false);
			HttpProtocolParams.setUserAgent(httpParams, "com.bravazo.fotofolio2/1.0 (gzip)");
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpRequestBase request = new HttpGet(urlCall);
			if (path != null)
			{
				// uploads go as a raw POST with the parameters sent as headers
				String url = "https://upload.smugmug.com/photos/xmlrawadd.mg";
				// Uploads go to a fixed upload URL, so the query string built in urlCall is not
				// sent for them.
				request = new HttpPost(url);
				// The caller must put the file's checksum in the map under "MD5Sum".
				request.setHeader("Content-MD5", mapParms.get("MD5Sum"));
				request.setHeader("X-Smug-ResponseType", "JSON");
				request.setHeader("X-Smug-Version", "1.2.0");
				// Every map entry, including method and MD5Sum, becomes an X-Smug- header with its
				// value left unencoded.
				for (String key : mapParms.keySet())
				{
					String value = mapParms.get(key);
					request.setHeader("X-Smug-" + key, value);
				}
				FileEntity reqEntity = new FileEntity(new File(path), "image/jpeg");
				((HttpPost) request).setEntity(reqEntity);
			}
			request.setHeader("User-Agent", "com.bravazo.fotofolio2/1.0 (gzip)");
			HttpResponse response = httpclient.execute(request);
			StatusLine statusLine = response.getStatusLine();
			if (Constants.DEBUG_HTTP)
			{
				Bravazo.log("HTTP call status: " + statusLine);
			}
			if (statusLine.getStatusCode() != HTTP_STATUS_OK)
			{
				// The catch for Throwable below also catches this exception and wraps it again.
				// Callers therefore see code -1, and the HTTP status is kept only in the cause.
				throw new UserException(statusLine.getStatusCode(), R.string.error_json, null);
			}
			HttpEntity entity = response.getEntity();

			InputStream is = entity.getContent();
			baos = new ByteArrayOutputStream();
			int read = -1;
			byte[] b = new byte[512];
			// Copies the body in 512-byte chunks until the end of the stream.
			while ((read = is.read(b)) != -1)
			{
				baos.write(b, 0, read);
			}
			is.close();
			// Consuming the entity releases the connection once the body is fully read.
			entity.consumeContent();
			response.setEntity(null);
		}
		catch (ClientProtocolException e)
		{
			Bravazo.log("ClientProtocolException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (IllegalStateException e)
		{
			Bravazo.log("IllegalStateException", e);
			throw new UserException(R.string.error_json, e);
		}
		catch (Throwable e)
		{
			Bravazo.log("Throwable", e);
			throw new UserException(R.string.error_json, e);
		}
		if (Constants.DEBUG_HTTP)
		{
			Bravazo.log("HTTP response data: " + new String(baos.toByteArray()));
		}
		// The bytes are decoded with the platform default charset.
		return new String(baos.toByteArray());
	}
}
