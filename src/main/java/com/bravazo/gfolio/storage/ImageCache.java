package com.bravazo.gfolio.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.collection.LruCache;

import com.bravazo.gfolio.Constants;

/**
 * Memory LRU cache of decoded bitmaps keyed by path or URL. Sizes are counted in bytes.
 */
public class ImageCache
{

    private LruCache<String, Bitmap> mMemoryCache = null;
    public static final int MEMORY_CACHE_MAX_SIZE = 64 * 1024 * 1024;  // 64 MB
	public static final int FIRETV_MEMORY_CACHE_MAX_SIZE = 32 * 1024 * 1024;  // 32 MB

    public ImageCache()
    {
		clear();
    }
    
    public void clear()
	{
		// Leave 64 MB of the heap free (or use 1/8 of a small heap), capped at 64 MB, 32 MB on Fire TV.
		int maxMem = (int) Runtime.getRuntime().maxMemory() - 64 * 1024 * 1024;
		// A heap at or below 64 MB falls back to an eighth of it, e.g. 48 MB gives 6 MB. A 256 MB
		// heap gives 192 MB, capped to 64 MB.
		if (maxMem <= 0)
			maxMem = (int) Runtime.getRuntime().maxMemory()/(8);
		int maxCacheSize = Math.min(MEMORY_CACHE_MAX_SIZE, maxMem);
		if (Constants.AMAZON_TV)
		{
			maxCacheSize = Math.min(FIRETV_MEMORY_CACHE_MAX_SIZE, maxCacheSize);
		}

		mMemoryCache = new LruCache<String, Bitmap>(maxCacheSize)
		{
            @Override
            protected int sizeOf(String key, Bitmap bitmap)
            {
            	// Sizes are in bytes to match the byte limit. For example, a 500x400 ARGB_8888
            	// bitmap has 2000 row bytes times 400 rows, which is 800,000.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
						return bitmap.getByteCount();
            	
				return bitmap.getRowBytes() * bitmap.getHeight();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) 
            {
            }
        };
	}
    
    public void put(String url, Bitmap bitmap)
    {
        if (bitmap == null)  // delete from the cache
        {
            mMemoryCache.remove(url);
        }
        else
        {
            if (bitmap.getWidth() < 600)  // don't add large images to the cache.
            	mMemoryCache.put(url, bitmap);
        }
    }
    
    public Bitmap get(String url)
    {
        return mMemoryCache.get(url);
    }

	public void remove(String url)
	{
		mMemoryCache.remove(url);
	}

	/**
	 * True until the first eviction since this cache was created by clear(). After any eviction it
	 * stays false.
	 */
	public boolean hasRoomForPrefetch()
	{
		return mMemoryCache.evictionCount() == 0;
	}
	
	public int getCacheId()
	{
		return  mMemoryCache.hashCode();
	}
	
	public Bitmap	decodeFile(String imagePath)
	{
		return	decodeFile(imagePath, null);
	}
	
	/**
	 * A cache hit skips decoding. The first pass reads only the bounds into outWidth and
	 * outHeight, which canUseForInBitmap needs. The result is cached only if narrower than 600 px,
	 * and a failed decode removes the path from the cache.
	 */
	public Bitmap	decodeFile(String imagePath, BitmapFactory.Options options)
	{
		Bitmap bitmap = get(imagePath);
		if (bitmap != null)
			return bitmap;
		
		if (options == null)
			options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A sample size of 0 would make the division in canUseForInBitmap divide by zero.
		if (options.inSampleSize < 1)
			options.inSampleSize = 1;
		BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false;
		addInBitmapOptions(options);
		
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		put(imagePath, bitmap);
		return bitmap;
	}
	
	private void addInBitmapOptions(BitmapFactory.Options options)
	{
		// inBitmap only works with mutable bitmaps so force the decoder to
		// return mutable bitmaps.
		options.inMutable = true;

		Bitmap   inBitmap = getBitmapFromReusableSet(options);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && inBitmap != null)
		{
			options.inBitmap = inBitmap;
		}
	}

	private static boolean canUseForInBitmap(Bitmap candidate, BitmapFactory.Options targetOptions)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			// On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
			return candidate.getWidth() == targetOptions.outWidth
					&& candidate.getHeight() == targetOptions.outHeight && targetOptions.inSampleSize == 1;
		}

		// From Android 4.4 (KitKat) onward we can re-use if the byte size of
		// the new bitmap is smaller than the reusable bitmap candidate
		// allocation byte count.
		int width = targetOptions.outWidth / targetOptions.inSampleSize;
		int height = targetOptions.outHeight / targetOptions.inSampleSize;
		// For example, 4000x3000 sampled by 2 in ARGB_8888 needs 2000 * 1500 * 4 = 12,000,000
		// bytes.
		int byteCount = width * height * getBytesPerPixel(candidate.getConfig());
		return byteCount <= candidate.getAllocationByteCount();
	}

	private static int getBytesPerPixel(Bitmap.Config config)
	{
		if (config == Bitmap.Config.ARGB_8888)
		{
			return 4;
		}
		else if (config == Bitmap.Config.RGB_565)
		{
			return 2;
		}
		else if (config == Bitmap.Config.ARGB_4444)
		{
			return 2;
		}
		// Any other config is counted as one byte per pixel.
		return 1;
	}

	private Bitmap getBitmapFromReusableSet(BitmapFactory.Options options)
	{
		return null;
	}
}
