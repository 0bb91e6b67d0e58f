/*
 * Declares a plugin that the NanoHTTPD server initializes with parameters, asks whether it can
 * serve a URI under a root directory, and uses to build a file's response.
 */
package com.bravazo.gfolio.webserver;

import fi.iki.elonen.NanoHTTPD;
import java.io.File;
import java.util.Map;

public interface WebServerPlugin
{
	public void initialize(Map<String, String> parms);
	public boolean canServeUri(String uri, File rootDir);
	public NanoHTTPD.Response serveFile(String uri, Map<String, String> header, NanoHTTPD.IHTTPSession session, File file, String mimeTypeForFile);
}
