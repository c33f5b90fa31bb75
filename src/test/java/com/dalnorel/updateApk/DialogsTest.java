/*
 * Tests the update package's dialog and notification helpers against the application context.
 * Progress is called straight from the test thread and replaces its spinner with a bar. Alert and
 * Confirm are started with WorkerThread.submitAsync, because the test expects them to wait until a
 * button is pressed; the test finds their dialog by polling. A back press is then sent to check
 * that the dialog keeps waiting. Notify is checked through the notification it posts and the
 * intent that opens it.
 */
package com.dalnorel.updateApk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalnorel.race.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/** Progress, Alert and Confirm shown from a worker thread, and Notify. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class DialogsTest {

    /**
     * The application context, not an activity, is what the helpers are given here.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void progressShowsASpinnerThenABarAndCloses() throws Exception {
        // The call with only a title and message is expected to show a spinner.
        Progress.show(context, "检查更新", "请稍候");
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(ProgressDialog.STYLE_SPINNER, shadowOf(spinner).getProgressStyle());
        assertEquals("请稍候", shadowOf(spinner).getMessage());

        // Passing a progress and a maximum, 3 of 10, shows a horizontal bar and dismisses the
        // spinner shown before.
        Progress.show(context, "游戏更新", "正在下载", 3, 10);
        ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(spinner.isShowing());
        assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(bar).getProgressStyle());
        // Acts on the bar showing now, moving it from 3 to 7 of 10.
        Progress.setProgress(7);
        assertEquals(10, bar.getMax());
        assertEquals(7, bar.getProgress());

        Progress.close();
        assertFalse(bar.isShowing());
    }

    @Test
    public void alertShowsItsMessageAndWaitsForItsButton() throws Exception {
        // Submitted to a worker so the test thread is free to find the dialog while the worker
        // waits for a button.
        WorkerThread.submitAsync(() -> Alert.show(context, "更新失败", "更新包已损坏", "退出"));
        AlertDialog alert = Host.alertTitled("更新失败");
        assertEquals("更新包已损坏", shadowOf(alert).getMessage());
        assertEquals("退出", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Dialog calls go to the main thread, where the dialog was created.
        Host.onMain(alert::onBackPressed);
        // A back press leaves the alert showing, so the worker is still waiting.
        assertTrue("only the button ends the wait", alert.isShowing());
    }

    @Test
    public void confirmShowsItsMessageAndWaitsForEitherButton() throws Exception {
        WorkerThread.submitAsync(() -> Confirm.show(context, "游戏更新", "有新版本", "更新", "退出"));
        AlertDialog confirm = Host.alertTitled("游戏更新");
        assertEquals("有新版本", shadowOf(confirm).getMessage());
        assertEquals("更新", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("退出", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        Host.onMain(confirm::onBackPressed);
        assertTrue("only the buttons end the wait", confirm.isShowing());
    }

    @Test
    public void notificationOpensItsUrl() {
        Notify.show(context, "游戏更新", "有新版本", "http://updates.example/update/");
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // FLAG_AUTO_CANCEL makes the notification go away once it is tapped.
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals("游戏更新", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's PendingIntent wraps a VIEW intent for the given URL and is expected
        // to start an activity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("http://updates.example/update/"), open.getData());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
    }
}
