/*
 * Keeps one progress dialog, either a spinner or a horizontal bar, in a static field and lets any
 * thread show, update and close it. Every method reroutes itself to the main thread through
 * UIThread.postSync and blocks until done, so the dialog is touched only on the main thread.
 * Showing a new dialog first closes the old one, and the setters do nothing when no dialog is
 * open.
 */
package com.dalnorel.updateApk;

import android.app.ProgressDialog;
import android.content.Context;

public class Progress
{
    /**
     * The dialog currently shown, or null when none is; set by the show methods and cleared by
     * close.
     */
    private static ProgressDialog s_progressDialog = null;
    
    public static void show(final Context context, final String title, final String message)
    {
        if (!UIThread.isUIThread())
        {
            UIThread.postSync(new Runnable()
            {
                @Override public void run()
                {
                    show(context, title, message);
                }
            });
        }
        else
        {
            // Closing first keeps at most one dialog on screen, since the field is overwritten
            // next.
            close();
            s_progressDialog = new ProgressDialog(context);
            // Not cancelable, so only close removes it.
            s_progressDialog.setCancelable(false);
            s_progressDialog.setTitle(title);
            s_progressDialog.setMessage(message);
            s_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            s_progressDialog.show();
        }
    }
    
    public static void show(final Context context, final String title, final String message, final int current, final int maximum)
    {
        if (!UIThread.isUIThread())
        {
            UIThread.postSync(new Runnable()
            {
                @Override public void run()
                {
                    show(context, title, message, current, maximum);
                }
            });
        }
        else
        {
            close();
            s_progressDialog = new ProgressDialog(context);
            s_progressDialog.setCancelable(false);
            s_progressDialog.setTitle(title);
            s_progressDialog.setMessage(message);
            s_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Max is set before progress, so current is measured against maximum: 40 of 100 shows
            // the bar at 40 percent.
            s_progressDialog.setMax(maximum);
            s_progressDialog.setProgress(current);
            s_progressDialog.show();
        }
    }
    
    public static void setTitle(final String title)
    {
        // With no dialog open the call returns at once without touching the main thread.
        if (s_progressDialog != null)
        {
            if (!UIThread.isUIThread())
            {
                UIThread.postSync(new Runnable()
                {
                    @Override public void run()
                    {
                        setTitle(title);
                    }
                });
            }
            else
            {
            	s_progressDialog.setTitle(title);
            }
        }
    }
    
    public static void setMessage(final String message)
    {
        if (s_progressDialog != null)
        {
            if (!UIThread.isUIThread())
            {
                UIThread.postSync(new Runnable()
                {
                    @Override public void run()
                    {
                        setMessage(message);
                    }
                });
            }
            else
            {
            	s_progressDialog.setMessage(message);
            }
        }
    }
    
    public static void setProgress(final int current)
    {
        if (s_progressDialog != null)
        {
            if (!UIThread.isUIThread())
            {
                UIThread.postSync(new Runnable()
                {
                    @Override public void run()
                    {
                        setProgress(current);
                    }
                });
            }
            else
            {
            	// The value counts against the maximum set by the five-argument show.
            	s_progressDialog.setProgress(current);
            }
        }
    }
    
    public static void close()
    {
    	if (s_progressDialog != null)
    	{
            if (!UIThread.isUIThread())
            {
                UIThread.postSync(new Runnable()
                {
                    @Override public void run()
                    {
                        close();
                    }
                });
            }
            else
            {
		    	// cancel removes the dialog from the screen; nulling the field lets the setters
		    	// and a later close see that none is open.
		    	s_progressDialog.cancel();
		    	s_progressDialog = null;
            }
    	}
    }
}
