/*
 * Asks a two-button question and returns true only if the positive button is pressed. Off the main
 * thread, a Resultable reruns show there and postSync blocks the caller until it has stored the
 * answer; on the main thread a nested message loop waits for a button.
 */
package com.dalnorel.updateApk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

public class Confirm
{
	public static boolean show(final Context context, final String title, final String message, final String okay, final String cancel)
	{
		boolean result = false;

		if(!UIThread.isUIThread())
		{
			Resultable<Boolean> future = new Resultable<Boolean>()
			{
				@Override public Boolean execute()
				{
					return show(context, title, message, okay, cancel);
				}
			};
			UIThread.postSync(future);
			// postSync returns only after the posted task has run, so the answer is stored by now.
			result = future.getResult();
		}
		else
		{
			// Not cancelable, so the back key cannot close it and one of the two buttons must end
			// the loop.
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
			})
			.setNegativeButton(cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();
					throw new RuntimeException("negative");
				}
			}).create();
			dialog.show();
			
			// Run a nested message loop; the button handlers throw to leave it
			// and the exception message carries the chosen answer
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

		return result;
	}
}
