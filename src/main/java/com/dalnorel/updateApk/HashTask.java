/*
 * On a worker thread, hashes a file with MD5.hash and posts the result to the main thread as a
 * HashResultTask.
 */
package com.dalnorel.updateApk;

import java.io.File;

class HashTask
	implements Runnable
{
	private final File file;
	
	HashTask(File file)
	{
		this.file = file;
	}
	
	@Override public void run()
	{
		String result = MD5.hash(file);
		UIThread.postAsync(new HashResultTask(this, result));
	}
}
