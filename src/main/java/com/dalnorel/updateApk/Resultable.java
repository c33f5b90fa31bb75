/*
 * Runnable that stores the return value of execute for getResult, which returns null until run has
 * happened.
 */
package com.dalnorel.updateApk;

public abstract class Resultable<T> implements Runnable
{
	private T m_result = null;
	
	public abstract T execute();
	
	public T getResult()
	{
		return m_result;
	}
	
	@Override public void run()
	{
		this.m_result = this.execute();
	}
}
