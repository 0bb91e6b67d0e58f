/*
 * Contract for an object that is asked to scan one file, given by its file name.
 */
package com.bravazo.gfolio;

public interface IMediaScanner
{
	public void scan(String filename);
}
