/*
 * Identifies the main thread and posts work to its message queue, either without waiting or
 * blocking until the work has run.
 */
package com.dalnorel.updateApk;

import android.os.Handler;
import android.os.Looper;

public class UIThread
{
	private static Handler s_handler = new Handler(Looper.getMainLooper());
	
	public static boolean isUIThread()
	{
		return Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId();
	}
	
	public static boolean postAsync(Runnable r)
	{
		return s_handler.post(r);
	}
	
	/**
	 * Must not be called on the main thread, which would then wait for a task only it can run.
	 */
	public static boolean postSync(final Runnable r)
	{
		boolean result = false;
		
		Waitable runnable = new Waitable()
		{
			@Override public void run()
			{
				try
				{
					r.run();
				}
				finally
				{
					// Wait until the posting thread is about to wait, then wake it
					while (true)
						if (this.waited)
							break;
					// The lock can be taken only once the poster has released it inside wait, so
					// the notify cannot come before the wait.
					synchronized (this)
					{
						this.notify();
					}
				}
			}
		};
		
		if (postAsync(runnable))
		{
			synchronized (runnable)
			{
				try
				{
					runnable.waited = true;
					runnable.wait();
				}
				catch (InterruptedException e)
				{
				}
			}
			result = true;
		}

		return result;
	}
	
	private static abstract class Waitable
		implements Runnable
	{
		public volatile boolean waited = false;
	}
}
