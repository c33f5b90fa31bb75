/*
 * Runs on the main thread and throws the file hash as an exception message to end the nested loop
 * in MD5.hash.
 */
package com.dalnorel.updateApk;

class HashResultTask
	implements Runnable
{
	final HashTask task;
	private final String result;
	
	HashResultTask(HashTask task, String result)
	{
		this.task = task;
		this.result = result;
	}
	
	@Override public void run()
	{
		throw new RuntimeException(result);
	}
}
