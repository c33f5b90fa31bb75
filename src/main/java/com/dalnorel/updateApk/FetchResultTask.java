/*
 * Runs on the main thread and throws the fetched body as an exception message to end the nested
 * loop in Network.fetch.
 */
package com.dalnorel.updateApk;

class FetchResultTask
	implements Runnable
{
	final FetchTask task;
	private final String result;
	
	FetchResultTask(FetchTask task, String result)
	{
		this.task = task;
		this.result = result;
	}
	
	@Override public void run()
	{
		throw new RuntimeException(result);
	}
}
