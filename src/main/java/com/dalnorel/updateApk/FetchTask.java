/*
 * On a worker thread, downloads a URL through Network.fetch and posts the body to the main thread
 * as a FetchResultTask.
 */
package com.dalnorel.updateApk;

class FetchTask
	implements Runnable
{
	private final String url;
	
	FetchTask(String url)
	{
		this.url = url;
	}
	
	@Override public void run()
	{
		String result = Network.fetch(this.url);
		UIThread.postAsync(new FetchResultTask(this, result));
	}
}
