/*
 * Runs doInBackground on an executor thread and then posts onPostExecute, with its result, to the
 * main looper. While doInBackground runs, the worker records its thread under the task's lock, so
 * that cancel can interrupt that call and no other. Subclasses can supply another pool through
 * getExecutor.
 */
package com.bravazo.gfolio.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replaces the deprecated android.os.AsyncTask: doInBackground runs on an executor thread,
 * onPostExecute on the main looper. onPostExecute is always called, also after cancel():
 * the tasks check isCancelled() there themselves.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> implements ICancelTask
{
	private static final ExecutorService	EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler			HANDLER = new Handler(Looper.getMainLooper());

	private volatile boolean				m_cancelled = false;
	private Thread							m_thread = null;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result)
	{
	}

	protected Executor getExecutor()
	{
		return EXECUTOR;
	}

	/** Threads for a pool by the heap: from 128 MB, between 64 and 128 MB, under 64 MB */
	protected static int heapLimit(int large, int medium, int small)
	{
		// Max heap in MB: 96 MB gives medium, and 48 MB gives small.
		long memory = Runtime.getRuntime().maxMemory() / (1024 * 1024);
		if (memory >= 128)
			return large;
		return memory < 64 ? small : medium;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute()
	{
		execute((Params[])new Object[0]);
	}

	@SafeVarargs
	public final void execute(final Params... params)
	{
		getExecutor().execute(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (CustomAsyncTask.this)
				{
					m_thread = Thread.currentThread();
				}
				Result result = null;
				try
				{
					// A task cancelled before its worker starts skips doInBackground, and
					// onPostExecute receives null.
					if (!isCancelled())
						result = doInBackground(params);
				}
				finally
				{
					synchronized (CustomAsyncTask.this)
					{
						m_thread = null;
						// Clears any interrupt left by cancel, so the pooled thread does not carry
						// it into its next task. This happens under the lock, after m_thread is
						// cleared, so cancel cannot interrupt the thread after the clear.
						Thread.interrupted();
					}
				}
				final Result done = result;
				HANDLER.post(new Runnable()
				{
					@Override
					public void run()
					{
						onPostExecute(done);
					}
				});
			}
		});
	}

	@Override
	public boolean cancel(boolean mayInterrupt)
	{
		// Returns true only for the first cancel; a later call returns false but can still
		// interrupt a running task.
		boolean wasCancelled = m_cancelled;
		m_cancelled = true;
		synchronized (this)
		{
			if (mayInterrupt && m_thread != null)
				m_thread.interrupt();
		}
		return !wasCancelled;
	}

	@Override
	public boolean isCancelled()
	{
		return m_cancelled;
	}
}
