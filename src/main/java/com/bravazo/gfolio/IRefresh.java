/*
 * Single-method contract for an object that can be told to refresh itself.
 */
package com.bravazo.gfolio;

public interface IRefresh
{
	public void refresh();
}
