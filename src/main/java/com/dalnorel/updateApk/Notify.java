/*
 * Posts a status-bar notification that opens a URL in a viewing activity when tapped.
 */
package com.dalnorel.updateApk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Random;

@SuppressLint("InlinedApi")
public class Notify
{
	public static void show(Context context, String title, String message, String url)
	{		
		Random randomGenerator = new Random();
		// A random id from 0 to 99999 serves as both the PendingIntent request code and the
		// notification id, so separate calls usually get separate notifications and intents rather
		// than replacing one another.
		int notifyId = randomGenerator.nextInt(100000);		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyId, intent, 0);		
		
  	    Notification notification = new Notification(android.R.drawable.ic_dialog_email, message, System.currentTimeMillis());	 
	    // FLAG_AUTO_CANCEL removes the notification once the user taps it.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;	    
	    notification.setLatestEventInfo(context, title, message, contentIntent);
	    
	    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(notifyId, notification);
	}
}
