/*
 * Keeps at most one shared progress dialog in a static field: each show first closes the previous
 * one, the setters act only while a dialog exists, and close cancels it and clears the field. One
 * show draws an indeterminate spinner, the other a horizontal bar with a max and a current value.
 */
package com.miritro.iap.util;

import android.app.ProgressDialog;
import android.content.Context;

public class Progress {

	private static ProgressDialog s_progressDialog;

	public static void show(Context context, String title, String message) {
		Progress.close();

		s_progressDialog = new ProgressDialog(context);
		// Not cancellable, so only close removes it.
		s_progressDialog.setCancelable(false);
		s_progressDialog.setTitle(title);
		s_progressDialog.setMessage(message);
		s_progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		s_progressDialog.show();
	}

	/**
	 * A later setProgress moves the bar against max; for example, 2048 of 4096 shows half.
	 */
	public static void show(Context context, String title, String message, int progress, int max) {
		Progress.close();
		
		s_progressDialog = new ProgressDialog(context);
		s_progressDialog.setCancelable(false);
		s_progressDialog.setTitle(title);
		s_progressDialog.setMessage(message);
		s_progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		s_progressDialog.setMax(max);
		s_progressDialog.setProgress(progress);
		s_progressDialog.show();
	}
	
	public static void setTitle(String title) {
		if (s_progressDialog != null) {
			s_progressDialog.setTitle(title);
		}
	}
	
	public static void setMessage(String message) {
		if (s_progressDialog != null) {
			s_progressDialog.setMessage(message);
		}
	}
	
	public static void setProgress(int progress) {
		if (s_progressDialog != null) {
			s_progressDialog.setProgress(progress);
		}
	}

	public static void close() {
		if (s_progressDialog != null) {
			// Nulling after cancel makes a repeated close a no-op.
			s_progressDialog.cancel();
			s_progressDialog = null;
		}
	}
}
