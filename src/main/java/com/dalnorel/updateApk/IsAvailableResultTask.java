/*
 * Runs on the main thread and turns the availability answer into an exception whose message is
 * "positive" or "negative", ending the nested loop in Network.isAvailable.
 */
package com.dalnorel.updateApk;

class IsAvailableResultTask
	implements Runnable
{
	final IsAvailableTask task;
	private final boolean result;
	
	IsAvailableResultTask(IsAvailableTask task, boolean result)
	{
		this.task = task;
		this.result = result;
	}
	
	@Override public void run()
	{
		if (result)
			throw new RuntimeException("positive");
		else
			throw new RuntimeException("negative");
	}
}
