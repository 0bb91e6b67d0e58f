package com.bravazo.gfolio.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Base of the full-size image tasks: they share one pool sized by the heap, as the image prefetch pool. */
public abstract class GalleryBaseAsyncTask<Params, Progress, Result> extends CustomAsyncTask<Params, Progress, Result>
{
	private static ExecutorService	s_executor = null;

	public static synchronized int getMaxThreads()
	{
		// 4, 2 or 1 threads by heap. The pool is made once, sized by the first call; later calls
		// only report the limit.
		int limit = heapLimit(4, 2, 1);
		if (s_executor == null)
			s_executor = Executors.newFixedThreadPool(limit);
		return limit;
	}

	@Override
	protected Executor getExecutor()
	{
		getMaxThreads();
		return s_executor;
	}
}
