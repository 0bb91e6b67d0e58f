/*
 * Contract for an activity that accepts a tag filter string to apply.
 */
package com.bravazo.gfolio;

public interface ITagFilterActivity
{
	public void setTagFilter(String tagFilter);
}
