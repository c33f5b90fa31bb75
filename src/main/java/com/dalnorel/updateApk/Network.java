/*
 * Checks whether the network answers and downloads text over HTTP. Each method, called on the main
 * thread, submits a task to a worker thread and waits in a nested message loop for the result task
 * to throw the answer back; on any other thread it makes the HTTP request itself with a fresh
 * client that is shut down afterwards.
 */
package com.dalnorel.updateApk;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Network
{
	public static boolean isAvailable(final int timeout)
	{
		boolean result = false;
		
		if (UIThread.isUIThread())
		{
			// Check on a worker thread; the answer comes back as the message
			// of an exception thrown out of the nested message loop
			WorkerThread.submitAsync(new IsAvailableTask(timeout));
			try
			{
				Looper.loop();
			}
			catch (final RuntimeException e)
			{
				if (e.getMessage().equals("positive"))
					result = true;
			}
		}
		else
		{
			HttpClient httpclient = new DefaultHttpClient(); 
			HttpParams params = httpclient.getParams();
			
			// The timeout is split between connecting and reading, so a timeout of 4000 allows
			// 2000 ms for each.
			HttpConnectionParams.setConnectionTimeout(params, timeout / 2);
			HttpConnectionParams.setSoTimeout(params, timeout / 2);
			
			try
			{
				HttpGet httpget = new HttpGet("http://www.baidu.com/");
				httpclient.execute(httpget);
				// Any response counts as available, whatever its status; any exception leaves
				// result false.
				result = true;
			}
			catch (Exception e)
			{
			}
			finally
			{
				httpclient.getConnectionManager().shutdown();
			}
		}

		return result;
	}
	
	public static String fetch(String url)
	{
		String result = null;
		
		if (UIThread.isUIThread())
		{
			// Fetch on a worker thread; the body comes back as the message
			// of an exception thrown out of the nested message loop
			WorkerThread.submitAsync(new FetchTask(url));
			try
			{
				Looper.loop();
			}
			catch (final RuntimeException e)
			{
				result = e.getMessage();
			}
		}
		else
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpParams params = httpClient.getParams();
			// Both connect and read are limited to 3000 ms.
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			
			try
			{
				HttpUriRequest httpRequest = new HttpGet(url);
				HttpResponse httpResponse = httpClient.execute(httpRequest);

				HttpEntity httpEntity = httpResponse.getEntity();
				// With no entity, result stays null, the same as a failure.
				if (httpEntity != null)
				{
					InputStream inputStream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 4096);
					StringBuilder sb = new StringBuilder();
					String line;
					// readLine strips line endings and each line gets "\n" back, so a body
					// "a\r\nb" becomes "a\nb\n".
					while ((line = reader.readLine()) != null)
						sb.append(line).append("\n");
					reader.close();
					result = sb.toString();
				}
			}
			catch (Exception e)
			{
				result = null;
			}
			finally
			{
				httpClient.getConnectionManager().shutdown();
			}
		}

		return result;
	}
}
