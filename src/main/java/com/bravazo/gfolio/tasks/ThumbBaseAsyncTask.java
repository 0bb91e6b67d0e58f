package com.bravazo.gfolio.tasks;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Base of the thumbnail tasks: they share one pool sized by the heap, as the album prefetch pool. */
public abstract class ThumbBaseAsyncTask<Params, Progress, Result> extends CustomAsyncTask<Params, Progress, Result>
{
	private static ExecutorService	s_executor = null;

	public static synchronized int getMaxThreads()
	{
		// 6, 4 or 2 threads by heap. The pool is made once, sized by the first call; later calls
		// only report the limit.
		int limit = heapLimit(6, 4, 2);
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
