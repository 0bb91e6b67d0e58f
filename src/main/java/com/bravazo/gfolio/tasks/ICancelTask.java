/*
 * Declares the start, cancel and cancellation-check calls exposed by tasks.
 */
package com.bravazo.gfolio.tasks;

public interface ICancelTask {
	boolean isCancelled();
	boolean cancel(boolean mayInterrupt);
	void execute();
}
