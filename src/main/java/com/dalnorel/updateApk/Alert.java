/*
 * Shows a one-button message dialog and returns only after the user presses it. Off the main
 * thread the call is re-posted there and postSync blocks the caller; on the main thread the dialog
 * is shown and a nested message loop runs.
 */
package com.dalnorel.updateApk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

public class Alert
{
	public static void show(final Context context, final String title, final String message, final String okay)
	{
		if (!UIThread.isUIThread())
		{
			UIThread.postSync(new Runnable()
			{	
				@Override public void run()
				{
					show(context, title, message, okay);
				}
			});
		}
		else
		{
			// Not cancelable, so only the button can end the nested loop.
			Dialog dialog = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(okay, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog,int which)
				{
					dialog.cancel();
					throw new RuntimeException("positive");
				}
			}).create();
			dialog.show();
			
			// Run a nested message loop; the button handler throws to leave it
			try
			{
				Looper.loop();
			}
			catch (final RuntimeException e)
			{
			}
		}
	}
}
