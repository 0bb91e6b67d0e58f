/*
 * Reads view and size counts from a JSON object into a new SnapStatistics, one int field per key.
 */
package com.bravazo.gfolio.operations;

import com.bravazo.gfolio.data.SnapStatistics;

import org.json.JSONObject;

public class SnapStatOperations
{
	/** Reads the statistics of an album or image (SmugMug's getStats fields); unknown values stay -1. */
	public static SnapStatistics fromJSON(JSONObject json)
	{
		SnapStatistics stats = new SnapStatistics();
		// A null object returns the new statistics as constructed. Otherwise optInt gives -1 for
		// each key that is absent or not a number, so a JSON object without "Video1920" leaves
		// m_video1920 at -1.
		if (json != null)
		{
			stats.m_bytes = json.optInt("Bytes", -1);
			stats.m_hits = json.optInt("Hits", -1);
			stats.m_video320 = json.optInt("Video320", -1);
			stats.m_video640 = json.optInt("Video640", -1);
			stats.m_video960 = json.optInt("Video960", -1);
			stats.m_video1280 = json.optInt("Video1280", -1);
			stats.m_video1920 = json.optInt("Video1920", -1);
			stats.m_small = json.optInt("Small", -1);
			stats.m_medium = json.optInt("Medium", -1);
			stats.m_large = json.optInt("Large", -1);
			stats.m_XLarge = json.optInt("XLarge", -1);
			stats.m_X2Large = json.optInt("X2Large", -1);
			stats.m_X3Large = json.optInt("X3Large", -1);
			stats.m_original = json.optInt("Original", -1);
		}
		return stats;
	}
}
