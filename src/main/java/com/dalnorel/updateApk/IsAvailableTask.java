/*
 * On a worker thread, runs the network check with the given timeout in milliseconds and posts the
 * answer to the main thread as an IsAvailableResultTask.
 */
package com.dalnorel.updateApk;

class IsAvailableTask
	implements Runnable
{
	private final int timeout;
	
	IsAvailableTask(int timeout)
	{
		this.timeout = timeout;
	}
	
	@Override public void run()
	{
		boolean result = Network.isAvailable(this.timeout);
		UIThread.postAsync(new IsAvailableResultTask(this, result));
	}
}
