/*
 * Static helpers for Android platform checks, window and action-bar tweaks, storage-path
 * resolution and preferences scoped to the current user. Many helpers reach framework members
 * through reflection and swallow or log any failure, returning a neutral value such as 0, false or
 * null. Storage paths go from getDefaultDataDirectory through getDataDirectoryProperty into
 * getStorageLocationPrefix and getStorageLocation. The private-file and session helpers read the
 * "currentUser" preference and, when it is set, append "_" plus the URI-encoded user to the name
 * or key, so each user gets separate entries. Preference writes go through commit; VERSION and the
 * cached debug flag are the shared static state.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

public class SDKHelper 
{
	/**
	 * API level parsed from the legacy string form of the SDK version; it gives the same number as
	 * SDK_INT and is used for the version gates below.
	 */
	public static int VERSION = Integer.valueOf(android.os.Build.VERSION.SDK);
	/**
	 * Null until isDebugBuild first runs; after that it holds the cached answer for the life of
	 * the process.
	 */
	private static Boolean _isDebugBuild = null;
	
	/**
	 * Below API 29 this always reports a dark theme. Preference value "10" forces light, "20"
	 * forces dark, and any other value, including the default "0", follows the system night-mode
	 * bit.
	 */
	public static boolean isLightTheme(Context context)
	{
		if (Build.VERSION.SDK_INT < 29)
			return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String theme = prefs.getString("theme", "0");
		if (theme.equals("10"))
			return true;
		else if (theme.equals("20"))
			return false;
		Configuration config = context.getResources().getConfiguration();
		return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO;
	}
	
	/**
	 * Works like isLightTheme but reads "theme_photos", and for the follow-system case compares
	 * the activity delegate's local night mode with 16 instead of reading the resource
	 * configuration.
	 */
	public static boolean isLightGallery(GalleryActivity activity)
	{
		if (Build.VERSION.SDK_INT < 29)
			return false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		String theme = prefs.getString("theme_photos", "0");
		if (theme.equals("10"))
			return true;
		else if (theme.equals("20"))
			return false;
		return activity.getDelegate().getLocalNightMode() == 16;
	}

	/**
	 * Building a Locale for "en" and calling getLanguage normalises the code the same way as the
	 * default locale's, so any English variant such as en_GB returns true.
	 */
	public static boolean isEnglish()
	{
		Locale en = new Locale("en");
		String s0 = en.getLanguage();
		String s1 = Locale.getDefault().getLanguage();
		return s0.equals(s1);
	}
	
	/**
	 * Converts density-independent units to pixels by scaling by densityDpi/160; for example 10 at
	 * 480 dpi gives 10 * 3.0 = 30. The cast truncates, so 10 at 213 dpi gives 13 instead of 13.3.
	 */
	public static int scaleToDPI(Context context, int scaleMe)
	{
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics metrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(metrics);
	    return (int)(scaleMe * (metrics.densityDpi / 160f));
	}
	
	/**
	 * With "targetSDK23" set, the app-specific external directory is cut at the first
	 * "com.bravazo" and that prefix re-added with a trailing dot, so a path ending in
	 * ".../Android/data/com.bravazo.gfolio/files" becomes ".../Android/data/com.bravazo.".
	 * Otherwise, or when that directory is unavailable, the same suffix is appended to the primary
	 * external storage root.
	 */
	public static String getDefaultDataDirectory(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean("targetSDK23", false)) 
		{
			File ext = context.getExternalFilesDir(null);
			if (ext != null) 
			{
				String path = ext.getAbsolutePath();
				return path.substring(0, path.indexOf("com.bravazo")) + "com.bravazo.";
			}
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bravazo.";
	}
	
	/**
	 * Ethernet counts as Wi-Fi here, so the result means an unmetered-style link of either type;
	 * no active network gives false.
	 */
	public static boolean isWIFI(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return (ni != null && (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_ETHERNET));
	}
	
	/**
	 * Registering a null receiver for the sticky battery broadcast only reads the last status
	 * intent. AC, USB and a missing plug extra (-1) count as plugged in; wireless charging does
	 * not.
	 */
	public static boolean isPluggedIn(Context context)
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, ifilter);

		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == -1);
	}
	
	/**
	 * Prefers the asynchronous apply. If looking up or invoking apply throws, the blocking commit
	 * is tried instead, and a second failure is only logged, so callers never see an exception.
	 */
	public static void commit(SharedPreferences.Editor editor)
	{
		// use apply when available, otherwise fall back to commit
		try
		{
			Method m = SharedPreferences.Editor.class.getMethod("apply");
			if (m != null)
				m.invoke(editor);
		}
		catch (Throwable t)
		{
			try
			{
				Method m = SharedPreferences.Editor.class.getMethod("commit");
				if (m != null)
					m.invoke(editor);
			}
			catch (Throwable t2)
			{
				Bravazo.log("", t2);
			}
		}
	}
	
	/**
	 * Uses the "download" folder under the configured data directory only when that directory is
	 * off primary external storage, exists, and the API level is below 19. Otherwise it returns
	 * the standard downloads folder on primary storage, read through reflection, with the literal
	 * "download" as the fallback if the field lookup fails.
	 */
	public static String getDownloadDirectory(Context context)
	{
		PreferenceManager.getDefaultSharedPreferences(context);
		
		String dataDir = getDataDirectoryProperty(context);
		if (!dataDir.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
		{
			File d = new File(dataDir);
			if (d.exists() && VERSION < 19) // if on kitkat, then use the standard downloads directory
				return d.getAbsolutePath() + "/" + "download";
		}

		try 
		{
			Field field = Environment.class.getDeclaredField("DIRECTORY_DOWNLOADS");
			if (field != null)
			{
				String def = (String) field.get(Environment.class);
				return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + def;
			}
		}
		catch (Throwable t)
		{
		}
		
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "download";
	}
	
	/**
	 * True only when there is an active network that reports itself connected; a network that is
	 * still connecting gives false.
	 */
	public static boolean isConnected(Context context)
	{
	    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    return (activeNetwork != null && activeNetwork.isConnected());
	}
	
	/**
	 * Amazon builds allow wallpaper only on API 25 or later and never on the TV build; every other
	 * build allows it from API 5 up.
	 */
	public static boolean supportsWallpaper()
	{
		if (Constants.AMAZON && android.os.Build.VERSION.SDK_INT >= 25 && !Constants.AMAZON_TV)
			return true;
		if (Constants.AMAZON)
			return false;
		return VERSION < 5 ? false : true;
	}
	
	/**
	 * Decided by API level alone (above 10), not by screen size; the Context overload further down
	 * checks the screen layout instead.
	 */
	public static boolean isTablet()
	{
		return VERSION > 10;
	}
	
	/**
	 * The flag is set to false before the lookup, so a missing package or no matching signature
	 * leaves false cached and the package manager is not asked again.
	 */
	public static Boolean isDebugBuild(Context context)
	{
		if (_isDebugBuild == null)
		{
			try 
			{
				_isDebugBuild = false;
			    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			    for (Signature signature : info.signatures) 
			    {
			    	// hash code of the debug signing key
			    	if (signature.hashCode() == -739192473)
			    	{
			    		_isDebugBuild = true;
			    		break;
			    	}
			    }
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
			    e.printStackTrace();
			}
		}
	    return _isDebugBuild;
	}
	
	/**
	 * Returns 48 whenever the system reports low memory, otherwise the per-app memory class in
	 * megabytes. A failure while reading memory info is logged and falls through to the memory
	 * class.
	 */
	public static int getMaxMemory(Activity activity)
	{
		ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        try 
        {
			 ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		     activityManager.getMemoryInfo(mi);
		     if (mi.lowMemory)
		         return 48;
        }
        catch (Throwable t) 
        {
        	Bravazo.log("", t);
        }
	        
		if (activityManager != null)
			return activityManager.getMemoryClass();
		return 48; //default to medium
	}
	
	
	/**
	 * The four memory-tier checks share one pattern: read the memory class by reflection, compare
	 * it with a threshold, and return false if the call throws. The thresholds are at most 24
	 * here, then at least 48, 60 and 90, so a class of 64 is medium and high but not highest or
	 * low.
	 */
	public static boolean isLowMemory(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try 
        {
            Method method = ActivityManager.class.getMethod("getMemoryClass");
            int memClass = (Integer) method.invoke(activityManager);
            if (memClass <= 24)
            	return true;
        }
        catch (Throwable t) 
        {
            t.printStackTrace();
        }
        return false;
	}
	
	public static boolean isMediumMemory(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try 
        {
            Method method = ActivityManager.class.getMethod("getMemoryClass");
            int memClass = (Integer) method.invoke(activityManager);
            if (memClass >= 48)
            	return true;
        }
        catch (Throwable t) 
        {
            t.printStackTrace();
        }
        return false;
	}
	
	public static boolean isHighMemory(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try 
        {
            Method method = ActivityManager.class.getMethod("getMemoryClass");
            int memClass = (Integer) method.invoke(activityManager);
            if (memClass >= 60)
            	return true;
        } 
        catch (Throwable t) 
        {
            t.printStackTrace();
        }
        return false;
	}
	
	public static boolean isHighestMemory(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try 
        {
            Method method = ActivityManager.class.getMethod("getMemoryClass");
            int memClass = (Integer) method.invoke(activityManager);
            if (memClass >= 90)
            	return true;
        } 
        catch (Throwable t) 
        {
            t.printStackTrace();
        }
        return false;
	}
	
	public static boolean isAndroid22()
	{
		return VERSION == 8;
	}
	
	/**
	 * On API 17 and later the real display height includes the system navigation bar while the
	 * default metrics exclude it; for example 1920 real and 1794 usable gives 126. Older devices,
	 * or equal heights, give 0.
	 */
	public static int getSoftButtonsHeight(Context context) 
	{
		if (Build.VERSION.SDK_INT >= 17)
		{
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		    DisplayMetrics metrics = new DisplayMetrics();
		    windowManager.getDefaultDisplay().getMetrics(metrics);
		    int usableHeight = metrics.heightPixels;
		    windowManager.getDefaultDisplay().getRealMetrics(metrics);
		    int realHeight = metrics.heightPixels;
		    if (realHeight > usableHeight) 
		    {
		    	return realHeight - usableHeight;
		    }
		}
	    return 0;
	}
	
	/**
	 * Any failure, including a null action bar making the second lookup throw, yields 0.
	 */
	public static int getActionBarHeight(Activity activity)
    {
		try
		{
	        Method method = Activity.class.getMethod("getActionBar");
	        Object actionBar = method.invoke(activity);
	        method = actionBar.getClass().getMethod("getHeight");
	        return (Integer)method.invoke(actionBar);
		}
		catch(Throwable t)
		{
			return 0;
		}
    }
	

	/**
	 * Quietly does nothing when the options class has no such field.
	 */
	public static void setHighQuality(BitmapFactory.Options options)
	{
		try
		{
			Field pref = BitmapFactory.Options.class.getDeclaredField("inPreferQualityOverSpeed");
			if (pref != null)
				pref.set(options, true);
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * The action bar layout is hidden before the system bars. Because && binds tighter than ||,
	 * Fire OS 5 devices take the immersive branch regardless of API level; other Amazon devices
	 * and pre-19 ones get only the older status-bar-hidden flag.
	 */
	public static void lightsOut(final AppCompatActivity activity, final View viewFullscreen)
	{
		try
		{
			View actionbar = activity.findViewById(R.id.actionbarLayout);
			if (actionbar != null)
				actionbar.setVisibility(View.GONE);
			Method m = View.class.getMethod("setSystemUiVisibility", int.class);
	
			if (m != null)
			{
				if (Build.VERSION.SDK_INT >= 19 && !Constants.AMAZON_DEVICE || Constants.AMAZON_DEVICE_FIREOS5)
					m.invoke(viewFullscreen, View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
				else
					m.invoke(viewFullscreen, View.STATUS_BAR_HIDDEN);
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Shows the action bar again. Setting the visibility flags replaces the immersive ones from
	 * lightsOut: in day mode only the light navigation bar flag stays, at night all flags are
	 * cleared.
	 */
	public static void lightsOn(final AppCompatActivity activity, final View viewFullscreen)
	{
		try
		{
			View actionbar = activity.findViewById(R.id.actionbarLayout);
			if (actionbar != null)
				actionbar.setVisibility(View.VISIBLE);
			
			Configuration config = activity.getResources().getConfiguration();
		    if ((config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO)
		    	viewFullscreen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
		    else
		    	viewFullscreen.setSystemUiVisibility(0);
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Installs the toolbar with id actionbar as the support action bar and routes its navigation
	 * icon to onBackPressed; any failure, such as a layout without that toolbar, is ignored.
	 */
	public static void homeUp(final AppCompatActivity activity)
	{
		try
		{
			activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.actionbar));
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
			activity.getSupportActionBar().setHomeButtonEnabled(true);
			((Toolbar)activity.findViewById(R.id.actionbar)).setNavigationOnClickListener(new View.OnClickListener() 
			{
	            @Override
	            public void onClick(View v) {
	            	activity.onBackPressed();
	            }
			});
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Looked up on the activity's runtime class, so a missing method or an invocation error is
	 * silently ignored.
	 */
	public static void invalidateOptionsMenu(Activity activity)
	{
		try
		{
	        Method method = activity.getClass().getMethod("invalidateOptionsMenu");
	        if (method != null)
	        	method.invoke(activity);
		}
		catch(Throwable t)
		{
		}
	}


	/**
	 * Reads the "imageMediaMetadata" JSON string of the image and writes latitude into location[0]
	 * and longitude into location[1], so the array needs at least two slots. False when there is
	 * no "location" object or when parsing fails, the latter being logged.
	 */
	public static boolean getPhotoLatLong(SnapImage snapImage, float location[])
	{
		try
		{
			JSONObject metadataJSON = new JSONObject((String)snapImage.get("imageMediaMetadata"));
			if (metadataJSON.has("location"))
			{
				JSONObject loc = metadataJSON.getJSONObject("location");
				location[0] = (float)loc.getDouble("latitude");
				location[1] = (float)loc.getDouble("longitude");
				return true;
			}
		}
		catch (Throwable t)
		{
			Bravazo.log("", t);
			return false;
		}
		return false;
	}

	/**
	 * Reads the EXIF "Orientation" tag through reflection; null if the tag is absent, the file
	 * cannot be read, or any step throws.
	 */
	public static String getPhotoOrientation(String FileName)
	{
	    String ret = null;
	    try 
	    {
	       Class<?> clazz = Class.forName("android.media.ExifInterface");
	       Constructor<?> onstructor = clazz.getConstructor(String.class);
	       Object ei = onstructor.newInstance(FileName);
	       Method getAttribute = clazz.getMethod("getAttribute", String.class);
	       ret = (String) getAttribute.invoke(ei, "Orientation");
	    }
	    catch(Throwable t)
	    {
	    	Bravazo.log("", t);
	    }
	    return ret;
	}
	
	/**
	 * Only tags present in the source are written to the destination; absent tags leave the
	 * destination's value as it was.
	 */
	public static void copyEXIF(String srcFileName, String dstFileName)
	{
		String[] keys = {
			"Orientation",
			"WhiteBalance",
			"Model",
			"Make",
			"GPSLongitudeRef",
			"GPSLongitude",
			"GPSLatitudeRef",
			"GPSLatitude",
			"Flash",
			"DateTime",
			"FocalLength",
			"GPSDateStamp",
			"GPSTimeStamp",
			"GPSAltitude",
			"ISOSpeedRatings",
			"ExposureTime",
			"FNumber",
		};
		try
		{
			Class<?> clazz = Class.forName("android.media.ExifInterface");
			Constructor<?> onstructor = clazz.getConstructor(String.class);
			Object sourceExif = onstructor.newInstance(srcFileName);
			Object destExif = onstructor.newInstance(dstFileName);
			Method getAttribute = clazz.getMethod("getAttribute", String.class);
			Method setAttribute = clazz.getMethod("setAttribute", String.class, String.class);
			for (String key: keys)
			{
				String attribute = (String) getAttribute.invoke(sourceExif, key);
				if (attribute != null)
					setAttribute.invoke(destExif, key, attribute);
			}
			// Saving rewrites the destination file and so updates its modification time; copying
			// the source's timestamp must come after the save or the save would overwrite it.
			Method saveAttributes = clazz.getMethod("saveAttributes");
			saveAttributes.invoke(destExif);
			File src = new File(srcFileName);
			File dst = new File(dstFileName);
			dst.setLastModified(src.lastModified());
		}
		catch(Throwable t)
		{
			Bravazo.log("", t);
		}
	}
	
	public static String getFileName(Context context, Uri uri)
	{
		try
		{
			String uriStr = uri.toString();
			if (uriStr != null && uriStr.startsWith("file://"))
			{
				return new File(uri.getPath()).getName();
			}
			String[] proj = { MediaStore.Images.Media.DISPLAY_NAME };
			Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
			cursor.moveToFirst();
			String ret = cursor.getString(column_index);
			cursor.close();
			return ret;
		}
		catch(Throwable t)
		{
			return null;
		}
	}
	
	/**
	 * Unlike getFileName, a failure here is logged and falls back to the URI's own string, so the
	 * caller always gets a non-null value, but it may not be a file path.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) 
	{
		try
		{
			String uriStr = contentUri.toString();
			if (uriStr != null && uriStr.startsWith("file://"))
			{
				return contentUri.getPath();
			}
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			String ret = cursor.getString(column_index);
			cursor.close();
			return ret;
		}
		catch(Throwable t)
		{
			Bravazo.log("error getting real path of uri: " + contentUri.toString(), t);
			return contentUri.toString();
		}
	}

	/**
	 * Returns the started action mode, or null if starting it throws.
	 */
	public static Object startActionMode(final ThumbnailActivity activity)
	{
		try
		{
			return activity.startSupportActionMode(new MultiSelectActionMode(activity));
		}
		catch (Throwable t)
		{
			return null;
		}
	}
	
	/**
	 * Calls invalidate by reflection so the caller can hold the mode as a plain Object; null input
	 * or any failure does nothing.
	 */
	public static void invalidateActionMode(Object actionModeObj)
	{
		if (actionModeObj != null)
		{
			try
			{
				Method m =actionModeObj.getClass().getMethod("invalidate");
				if (m != null)
					m.invoke(actionModeObj);
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Starts at textSize and steps down 1 at a time until the text fits maxWidth without ellipsis.
	 * With textSize 20 and minSize 12 the view ends at the first size that fits, or at 12 if even
	 * that overflows, since the loop breaks once the next size would drop below the minimum.
	 */
	public static void shrinkTextToFit(float maxWidth, TextView view, float textSize, float minSize)
	{
		final CharSequence text = view.getText();
        view.setTextSize(textSize);

        // ellipsize returns the same instance only when the text already fits
        while (text != TextUtils.ellipsize(text, view.getPaint(), maxWidth, TextUtils.TruncateAt.END))
        {
        	textSize -= 1;
        	if (textSize < minSize)
        		break;
        	view.setTextSize(textSize);
        }
	}

	/**
	 * Overrides brightness for this window only; the system setting is untouched.
	 */
	public static void maxBrightness(Activity activity)
	{
	    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
	    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
	    activity.getWindow().setAttributes(lp);
	}
	
	/**
	 * Below API 29, clears the private static flag ViewConfiguration uses to report a hardware
	 * menu key, so the action bar shows an overflow menu. A missing field or access error is
	 * ignored.
	 */
	public static void enableOverflowMenu(Context context)
	{
	    try 
	    {
	    	if (Build.VERSION.SDK_INT < 29)
	    	{
	    		ViewConfiguration config = ViewConfiguration.get(context);
	    		Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	    		if(menuKeyField != null) 
	    		{
	    		    menuKeyField.setAccessible(true);
	    		    menuKeyField.setBoolean(config, false);
	    		}
	    	}
	    } 
	    catch (Exception ex) 
	    {
	    }
	}
	
	public static boolean isMapsAvailable()
	{
		return false;
	}

	public static boolean isNookHD()
	{
		return false;
	}

	public static void setScrollbarFadingEnabled(WebView webview, boolean enabled)
	{
	}
	
	/**
	 * The array may contain null entries for storage volumes that are not currently available,
	 * which is why callers check each element.
	 */
	public static File[] getExternalFilesDirs(Context context)
	{
		return context.getExternalFilesDirs(null);
	}
	
	/**
	 * Reads "storageLocation", defaulting to getDefaultDataDirectory. From API 19, any value not
	 * ending in the default suffix is mapped to a volume root, taken as the part of each external
	 * files dir up to and including the slash before "/Android/data".
	 */
	public static String getDataDirectoryProperty(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String path = prefs.getString("storageLocation", SDKHelper.getDefaultDataDirectory(context));
		if (VERSION >= 19 && !path.endsWith("/Android/data/com.bravazo."))
		{
			File[] files = SDKHelper.getExternalFilesDirs(context);
			for (File file: files)
			{
				if (file != null)
				{
					// First pass: return the root the saved path begins with. With roots
					// "/storage/emulated/0/" and "/storage/SD/" and a saved "/storage/SD/foo",
					// this yields "/storage/SD/".
					String filepath = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
					if (path.startsWith(filepath))
						return filepath;
				}
			}
			// Second pass, when no root matched: take the first root whose path does not contain
			// "emulated".
			for (File file: files)
			{
				if (file != null)
				{
					String filepath = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
					if (!filepath.contains("emulated"))
						return filepath;
				}
			}
			// Last resort: the root of the final entry, logged. If that entry is null, the saved
			// path is returned unchanged.
			File file = files[files.length - 1];
			if (file != null)
			{
				String filepath = file.getAbsolutePath().substring(0, file.getAbsolutePath().indexOf("/Android/data") + 1);
				Bravazo.log("didn't find " + path + " so returning last ext files path: " + filepath);
				return filepath;
			}
		}
		return path;
	}
	
	/**
	 * Builds a location from the storage prefix, LOG_TAG and "/files/", adding "USER_" plus the
	 * encoded user and a slash when a user is set. The data directory itself is not part of the
	 * returned string.
	 */
	public static String getStorageLocation(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String dir = getDataDirectoryProperty(context);
		String prefix = getStorageLocationPrefix(dir);
		String user = prefs.getString("currentUser", null);
		if (Constants.gFolio)
		{
			boolean usegfolio = prefs.getBoolean("usegfolio", false);
			if (usegfolio)
			{
				if (user == null)
					return prefix + Constants.LOG_TAG + "/files/";
				else
					return prefix + Constants.LOG_TAG + "/files/" + "USER_" + Uri.encode(user) + "/";
			}
			else
			{
				// With the gFolio flag on and "usegfolio" off, the path is the fixed
				// "dropfolio/files/" tree with no storage prefix.
				if (user == null)
					return "dropfolio/files/";
				else
					return "dropfolio/files/" + "USER_" + Uri.encode(user) + "/";
			}
		}
		else
		{
			if (user == null)
				return prefix + Constants.LOG_TAG + "/files/";
			else
				return prefix + Constants.LOG_TAG + "/files/" + "USER_" + Uri.encode(user) + "/";
		}
	}
	
	/**
	 * Empty when dir already ends in the default suffix, or below API 19 when LOG_TAG/files
	 * already exists directly under dir; otherwise the default suffix, so the files live under the
	 * per-app folder of that volume.
	 */
	public static String getStorageLocationPrefix(String dir)
	{
		File defFolder = new File(dir + Constants.LOG_TAG + "/files/");
		return dir.endsWith("/Android/data/com.bravazo.") || (VERSION < 19 && defFolder.exists())? "" : "/Android/data/com.bravazo.";
	}
	
	/**
	 * The per-user private-file helpers map a name such as "cache" for user "a b" to
	 * "cache_a%20b"; without a current user the plain name is used, so files from before any login
	 * stay reachable.
	 */
	public static FileInputStream openFileInput(Context context, String name) throws FileNotFoundException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			return context.openFileInput(name);
		}
		else
		{
			return context.openFileInput(name+"_"+Uri.encode(user));
		}
	}
	
	public static boolean deleteFile(Context context, String name)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			return context.deleteFile(name);
		}
		else
		{
			return context.deleteFile(name+"_"+Uri.encode(user));
		}
	}
	
	public static File getFileStreamPath(Context context, String name)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			return context.getFileStreamPath(name);
		}
		else
		{
			return context.getFileStreamPath(name+"_"+Uri.encode(user));
		}
	}
	
	public static FileOutputStream openFileOutput(Context context, String name, int mode) throws FileNotFoundException
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			return context.openFileOutput(name, mode);
		}
		else
		{
			return context.openFileOutput(name+"_"+Uri.encode(user), mode);
		}
	}
	
	/**
	 * The session setters and getters scope keys the same way, for example "sessiontime" becomes
	 * "sessiontime_a%20b" for user "a b". Writes go through commit, so they may be applied
	 * asynchronously.
	 */
	public static void setSessionBoolean(Context context, String key, boolean value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(key, value);
			SDKHelper.commit(edit);
		}
		else
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(key + "_" + Uri.encode(user), value);
			SDKHelper.commit(edit);
		}
	}
	
	public static boolean getSessionBoolean(Context context, String key)
	{
		return getSessionBoolean(context, key, false);
	}
	
	public static boolean getSessionBoolean(Context context, String key, boolean defaultValue)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			return prefs.getBoolean(key, defaultValue);
		}
		else
		{
			return prefs.getBoolean(key + "_" + Uri.encode(user), defaultValue);
		}
	}
	
	public static void setSessionLong(Context context, String key, long value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(key, value);
			SDKHelper.commit(edit);
		}
		else
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(key + "_" + Uri.encode(user), value);
			SDKHelper.commit(edit);
		}
	}
	
	/**
	 * A key never written reads as 0.
	 */
	public static long getSessionLong(Context context, String key)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			return prefs.getLong(key, 0);
		}
		else
		{
			return prefs.getLong(key + "_" + Uri.encode(user), 0);
		}
	}
	
	/**
	 * Removing the key makes getSessionTime return 0 again for the current user only.
	 */
	public static void deleteSessionTime(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("sessiontime");
			SDKHelper.commit(edit);
		}
		else
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("sessiontime" + "_" + Uri.encode(user));
			SDKHelper.commit(edit);
		}
	}
	
	/**
	 * Records the current wall-clock time in milliseconds under the user's session key.
	 */
	public static void setSessionTime(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("sessiontime", System.currentTimeMillis());
			SDKHelper.commit(edit);
		}
		else
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("sessiontime" + "_" + Uri.encode(user), System.currentTimeMillis());
			SDKHelper.commit(edit);
		}
	}
	
	public static long getSessionTime(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			return prefs.getLong("sessiontime", 0);
		}
		else
		{
			return prefs.getLong("sessiontime" + "_" + Uri.encode(user), 0);
		}
	}
	
	/**
	 * A key never written reads as null.
	 */
	public static String getSessionString(Context context, String key)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			return prefs.getString(key, null);
		}
		else
		{
			return prefs.getString(key+"_"+Uri.encode(user), null);
		}
	}
	
	public static void setSessionString(Context context, String key, String value)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String user = prefs.getString("currentUser", null);
		if (user == null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, value);
			SDKHelper.commit(edit);
		}
		else
		{
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key + "_" + Uri.encode(user), value);
			SDKHelper.commit(edit);
		}
	}
	
	/**
	 * If the package manager query fails, a touchscreen is assumed.
	 */
	public static boolean hasTouchScreen(Context context)
	{
		try
		{
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		}
		catch(Throwable t)
		{
			return true; //defaults to true
		}
	}

	public static boolean isChromebook(Context context)
	{
		try
		{
			return context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
		}
		catch(Throwable t) {}
		return false;
	}

	/**
	 * Chromebooks are grouped with TVs here, so TV-oriented layouts also apply to them.
	 */
	public static boolean isTV(Context context)
	{
		return Constants.AMAZON_TV || isAndroidTV(context) || isChromebook(context);
	}

	/**
	 * The Amazon TV build is excluded so that only other builds consult the resource flag, which
	 * has to be set to 1 by the resource qualifier for television.
	 */
	public static boolean isAndroidTV(Context context)
	{
		if (Constants.AMAZON_TV)
			return false;
		return context.getResources().getInteger(R.integer.isTelevision) == 1;
	}

	/**
	 * Large and extra-large screen layouts both count, since the size values are ordered and
	 * compared with >=.
	 */
	public static boolean isTablet(Context context)
	{
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The private field names changed across releases: the fast scroller field is mFastScroll from
	 * API 21 and mFastScroller before, and its thumb is an ImageView from API 19 but a Drawable
	 * earlier. Either way the thumb is tinted with SRC_ATOP, and any reflection failure returns
	 * false.
	 */
	public static boolean setFastScrollThumbColor(final AbsListView view, final int color)
	{
		try 
		{
			Field mFastScroll;
			if (Build.VERSION.SDK_INT >= 21)
			{
				mFastScroll = AbsListView.class.getDeclaredField("mFastScroll");
			}
			else
			{
				mFastScroll = AbsListView.class.getDeclaredField("mFastScroller"); 
			}
	        mFastScroll.setAccessible(true);
	        Object mFastScrollObj = mFastScroll.get(view);
	        if (Build.VERSION.SDK_INT >= 19)
	        {
	        	Field mThumbImage = mFastScroll.getType().getDeclaredField("mThumbImage"); 
	        	mThumbImage.setAccessible(true);
	        	ImageView image = (ImageView)mThumbImage.get(mFastScrollObj);
	        	image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	        }
	        else
	        {
	        	Field mThumbDrawable = mFastScroll.getType().getDeclaredField("mThumbDrawable"); 
	        	mThumbDrawable.setAccessible(true);
		        Drawable thumb = (Drawable)mThumbDrawable.get(mFastScrollObj);
		        thumb.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	        }
	        return true;
	    }
		catch (Exception e) 
		{
	        return false;
	    }
	}

	/**
	 * When the "lock" preference is on, FLAG_SECURE keeps the window out of screenshots and from
	 * appearing on non-secure displays; otherwise the window flags are left unchanged.
	 */
	public static void setPrivateWindow(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
		if (prefs.getBoolean("lock", false))
		{
		    activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
}
