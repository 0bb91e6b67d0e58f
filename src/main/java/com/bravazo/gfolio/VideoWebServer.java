/*
 * Acts as a local HTTP relay. A request must carry this instance's token. The server then fetches
 * the URL in the "url" parameter with an HTTP GET, adding an Authorization header built from the
 * stored account session. It streams the upstream status, content type, headers and body back to
 * the caller, and the inner Status type carries the upstream code and reason phrase into the
 * NanoHTTPD response.
 */
package com.bravazo.gfolio;

import android.content.Context;

import com.bravazo.gfolio.operations.SnapBasicOperations;
import com.bravazo.gfolio.operations.Bravazo;
import com.bravazo.gfolio.storage.Account;
import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoWebServer extends NanoHTTPD
{
	public String		mHostname;
	public int			mPort;
	// only the URLs the app hands out carry this token (see GalleryListAdapter.getExternalVideoURL)
	public String		mToken = UUID.randomUUID().toString();
    Context mContext;
    public VideoWebServer(Context context, String hostname, int port)
    {
    	super(hostname, port);
    	mHostname = hostname;
    	mPort = port;
    	mContext = context;
    }
    @Override public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files)
    {
        // A missing or different "token" parameter gets 403 before any upstream fetch is made.
        if (!mToken.equals(parms.get("token")))
        	return new Response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "No token.");
        try
    	{
    		HttpClient client = new DefaultHttpClient();
    		String url = parms.get("url");
    		HttpUriRequest request = new HttpGet(url);
    		request.setHeader("GData-Version", "2");
    		Account account = Account.restore(mContext);
    		// No Authorization header is added when no account is stored or it has no session.
    		if (account != null && account.getSession() != null)
    		{
    			if (account.isOAuth())
    			{
    				// login runs before getSession is read, so the Bearer header uses the session
    				// as it stands after that call.
    				SnapBasicOperations.login(mContext, account);
                    request.setHeader("Authorization", "Bearer " + account.getSession());
    			}
    			else
    			{
	    			request.setHeader("Authorization", "GoogleLogin auth=" + account.getSession());
    			}
    		}
    		HttpResponse hresponse = client.execute(request);
    		HttpEntity entity = hresponse.getEntity();
    		String type = "";
    		// The content type stays empty when the upstream entity reports none.
    		if (entity.getContentType() != null)
    			type = entity.getContentType().getValue();
    		
    		Bravazo.log("Robin - request to " + url + " = " + type + " rc: " +  hresponse.getStatusLine().getStatusCode() + " is chunked? " + entity.isChunked());
    		// The body is streamed from the upstream entity, and the status is copied as is, e.g.
    		// 206 with "Partial Content".
    		Response response = new Response(new Status(hresponse.getStatusLine().getStatusCode(), hresponse.getStatusLine().getReasonPhrase()), type, new BufferedInputStream(entity.getContent()));
    		HeaderIterator iter = hresponse.headerIterator();
    				
    		// Every non-null upstream header is copied onto the response.
    		while (iter.hasNext())
    		{
    			Header h = iter.nextHeader();
    			if (h != null)
	    			response.addHeader(h.getName(), h.getValue());
    		}
    		response.setChunkedTransfer(true);
    		response.setRequestMethod(Method.GET);
    		return response;
    	}
    	catch (Throwable t)
    	{
    		Bravazo.log("", t);
    	}
        // Reached only when a step above threw; the failure is logged and null is returned.
        return null;
    }

    public class Status implements NanoHTTPD.Response.IStatus
    {
        private final int requestStatus;
        private final String description;

        Status(int requestStatus, String description)
        {
            this.requestStatus = requestStatus;
            this.description = description;
        }

        public int getRequestStatus()
        {
            return this.requestStatus;
        }

        public String getDescription()
        {
            // For example, 200 and "OK" give "200 OK".
            return "" + this.requestStatus + " " + this.description;
        }
    }
}
