/*
 * Submits tasks to a shared cached pool that reuses idle threads and starts more when all are
 * busy.
 */
package com.dalnorel.updateApk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WorkerThread
{
	private static ExecutorService s_executor = Executors.newCachedThreadPool();
	
	public static Future<?> submitAsync(Runnable task)
	{
		return s_executor.submit(task);
	}
}
