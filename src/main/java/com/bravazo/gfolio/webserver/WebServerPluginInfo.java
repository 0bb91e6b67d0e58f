/*
 * Gives the MIME types, the index file names for each type, and a plugin looked up by class name.
 */
package com.bravazo.gfolio.webserver;

public interface WebServerPluginInfo
{
	public String[] getMimeTypes();
	public WebServerPlugin getWebServerPlugin(String cls);
	public String[] getIndexFilesForMimeType(String mimeType);
}
