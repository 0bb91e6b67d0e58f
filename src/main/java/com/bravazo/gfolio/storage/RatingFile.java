/*
 * Loads and saves a map from file name to integer rating, with one ":F:name:R:rating" line per
 * entry, using the platform default charset.
 */
package com.bravazo.gfolio.storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Set;

public final class RatingFile
{

	public static final HashMap<String, Integer> read(FileInputStream fs) throws Throwable
	{
		HashMap<String, Integer> ret = null;
		InputStreamReader fr = new InputStreamReader(fs);
		BufferedReader bufferedReader = new BufferedReader(fr, 4096);
		ret = new HashMap<String, Integer>();
		while (bufferedReader.ready())
		{
			String line = bufferedReader.readLine();
			if (line != null)
			{
				// For ":F:name:R:3", begin is 0+3=3 and end is 7+3=10, which gives the file name
				// "name" and the rating "3". A non-numeric rating throws and stops the read, and a
				// repeated name keeps its last rating.
				int begin = line.indexOf(":F:")+":F:".length();
				int end = line.indexOf(":R:")+":R:".length();
				String fileName = line.substring(begin, end-":R:".length());
				String rating = line.substring(end, line.length());
				ret.put(fileName, Integer.valueOf(rating));
			}
		}
		bufferedReader.close();
		fs.close();
		return ret;
	}
	public static final void write(FileOutputStream fs, HashMap<String, Integer> favorites) throws Throwable
	{
		BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fs));
		Set<String> favs = favorites.keySet();
		// Entries with a null rating are skipped, and HashMap iteration leaves the line order
		// unspecified.
		for (String s : favs)
		{
			Integer rating = favorites.get(s);
			if (rating != null)
				bufferedWriter.write(":F:" + s + ":R:" + rating + "\n");
		}
		bufferedWriter.flush();
		bufferedWriter.close();

	}

}
