/*
 * Shows a string as a long-duration toast in the given context.
 */
package com.miritro.iap.util;

import android.content.Context;
import android.widget.Toast;

public class Message {

    public static void show(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_LONG).show();
    }
}
