/*
 * Schedules image prefetching on a shared static thread pool. enqueue first rebuilds the pool,
 * sized from the device memory class and the prefetch type, which drops all pending and running
 * jobs. On Wi-Fi it then submits one PrefetchRunnable per chosen image, with priorities that put
 * images from the start index onward first and earlier images after them. The pool takes jobs from
 * a PriorityBlockingQueue, and newTaskFor wraps each job in a future ordered by its priority.
 */
package com.bravazo.gfolio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.bravazo.gfolio.data.SnapAlbum;
import com.bravazo.gfolio.data.SnapImage;
import com.bravazo.gfolio.operations.Bravazo;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Prefetcher
	{
	private static PrefetchPool EXECUTOR = new PrefetchPool(1);
	public static final int PREFETCH_LIMIT = 12;
	/**
	 * Start index of the most recent enqueue call.
	 */
	public static int INDEX = 0;
	
	public static void enqueue(Activity context, Bravazo bravazo, SnapAlbum album, List<SnapImage> images, String type, int index, int size)
		{
		try 
			{
			restart(context, type);
			INDEX = index;
	    	// Nothing is prefetched off Wi-Fi, nor for "image" prefetches on a TV.
	    	if (SDKHelper.isWIFI(context) && !(SDKHelper.isTV(context) && type == "image"))
	    		{
				int i = 0;
	            for (SnapImage image : images)
					{
	            	// An "album" prefetch takes only images from index onward. An "image" prefetch
	            	// with more than PREFETCH_LIMIT images after index does the same, while
	            	// smaller lists and other types take every image. Example: 30 images, index 5,
	            	// "image" type: 25 remain, so only i from 5 up is taken.
	            	if (i >= index || !((type == "image" && images.size() - index > PREFETCH_LIMIT) || type == "album"))
	            		{
	            		// Earlier images wrap behind the rest: with 10 images and index 5, i=7
	            		// gets 7 and i=2 gets 12.
	            		int p = i + (i < index?images.size():0);
	        			// A null type still submits jobs of type "album".
	        			if (type == null)
	        				EXECUTOR.submit(new PrefetchRunnable(context, bravazo, album, image, "album", p, size));
	        			else
	        				EXECUTOR.submit(new PrefetchRunnable(context, bravazo, album, image, type, p, size));
	        			// Stops once an image more than PREFETCH_LIMIT past index is submitted:
	        			// with index 5 this is i=18, giving 14 jobs.
	        			if (type == "image" && i - index > PREFETCH_LIMIT)
	        				break;
	            		}
					++i;
					}
	    		}
			} 
		catch (Throwable e) 
			{
			Bravazo.log("", e);
			}
		}

	/**
	 * Memory class in MB sets the thread count: "album" gets 6 at 128 or more, 4 from 64 to 127,
	 * and 1 below 64, raised to 2. Other types get 4, 2 and 1. If reflection fails, the count is
	 * 1, or 2 for "album".
	 */
	public synchronized static void restart(Context context, String type) 
		{
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		int limit;
		try 
			{
			Method getMemoryClass = ActivityManager.class.getMethod("getMemoryClass");
		    Object memClass = getMemoryClass.invoke(activityManager);
		    if ("album".equals(type))
		    	{
		    	if (((Integer)memClass).intValue() >= 128)
		    		limit = 6;
		    	else if (((Integer)memClass).intValue() < 64)
		    		limit = 1;
		    	else
		    		limit = 4;
		    	}
		    else
		    	{
		    	if (((Integer)memClass).intValue() >= 128)
		    		limit = 4;
		    	else if (((Integer)memClass).intValue() < 64)
		    		limit = 1;
		    	else
		    		limit = 2;
		    	}
			} 
		catch (Throwable e) 
			{
			e.printStackTrace();
			limit = 1;
			}
		if (limit == 1 && "album".equals(type))
			limit = 2;
		// shutdownNow interrupts the running workers and discards queued jobs without setting
		// their cancel flags.
		EXECUTOR.shutdownNow();
		EXECUTOR = new PrefetchPool(limit);
		}
	
	public static class PrefetchPool extends ThreadPoolExecutor
		{
		private final static int MAX_POOL_SIZE = 1;

		public PrefetchPool(int limit) 
			{
			// Core and maximum size are both limit; the unbounded priority queue never rejects a
			// job, so extra jobs wait rather than adding threads.
			super(limit, limit, 1, TimeUnit.MINUTES, new PriorityBlockingQueue<Runnable>(), new ThreadFactory()
				{
		        @Override
	            public Thread newThread(Runnable r)
					{
		            Thread t = Executors.defaultThreadFactory().newThread(r);
		            // Thread.MIN_PRIORITY + 3 is 4, one below the normal priority of 5.
		            t.setPriority(Thread.MIN_PRIORITY + 3);
		            return t;
					}});
			}
		
	    @Override
	    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value)
			{
	        // submit(Runnable) goes through here, so every queued item is a comparable future; the
	        // constructor's cast means only PrefetchRunnable jobs may be submitted.
	        return new PrefetchRunnableFuture<T>(runnable, value);
			}
		}

	private static class PrefetchRunnableFuture<T> extends FutureTask<T>
								        			implements Comparable<PrefetchRunnableFuture<T>>
		{
	    private final long m_priority;

	    public PrefetchRunnableFuture(Runnable runnable, T result)
			{
	        super(runnable, result);
	        m_priority = (((PrefetchRunnable)runnable).getPriority());
			}

	    @Override
	    public int compareTo(PrefetchRunnableFuture<T> other)
			{
	        final long diff = m_priority - other.m_priority;
	        // Compares by sign only: priority 3 against 12 gives -1, so the job with priority 3
	        // leaves the queue first.
	        return diff == 0? 0 : (m_priority > other.m_priority ? 1 : -1);
			}
		}
	}
