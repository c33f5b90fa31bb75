/*
 * Helpers that let a test drive the app from the test thread while the app's own work runs on
 * Robolectric's main looper and its worker threads. start and onMain post work to the main looper
 * and block until it has run. Every other wait goes through until, which polls a Callable every 50
 * ms for up to 400 tries, about 20 seconds, and treats both null and Boolean.FALSE as not ready.
 * The dialog finders poll Robolectric's record of the latest dialog, and find walks a view tree
 * depth first to reach widgets inside a dialog's window.
 */
package com.dalnorel.race;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miritro.iap.util.WebDialog;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts activities as Android does, on the main thread, up to visible but
 * without idling the main looper there (the app's nested dialog loops would
 * then run inside the start), finds dialogs and views, and waits from the test
 * thread for what the app's own threads do.
 */
public class Host {

    /**
     * Asks the PackageManager for the launch intent of the app's own package. Tests pass it to
     * start to begin where Android would.
     */
    public static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalnorel.race");
    }

    /**
     * The intent must name an explicit component, because its class name is loaded reflectively
     * and an intent without a component fails here. The whole lifecycle, from create through
     * visible, runs inside one onMain task, so this returns only after the activity is showing.
     */
    public static Activity start(final Intent intent) throws Exception {
        final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // Carries the activity built on the main thread back to the test thread that waits in
        // onMain.
        final AtomicReference<Activity> started = new AtomicReference<>();
        onMain(() -> started.set(Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume()
                .visible().get()));
        return started.get();
    }

    /**
     * Runs the task on the main looper and blocks the test thread until it returns. If the task
     * throws, the flag never turns true and the wait ends in a timeout failure.
     */
    public static void onMain(final Runnable task) throws Exception {
        final AtomicReference<Boolean> ran = new AtomicReference<>(false);
        new Handler(Looper.getMainLooper()).post(() -> {
            task.run();
            ran.set(true);
        });
        until(ran::get);
    }

    /**
     * Looks only at the latest AlertDialog, so an older alert with this title is missed once a
     * newer one is shown. The alert must be showing with exactly this title.
     */
    public static AlertDialog alertTitled(final String title) throws Exception {
        return until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle())
                    ? dialog : null;
        });
    }

    /**
     * peekDecorView does not create the decor, so the dialog must already have been shown. The
     * match-all predicate makes this return the first WebView in depth-first order.
     */
    public static WebView webViewOf(Dialog dialog) {
        return find(dialog.getWindow().peekDecorView(), WebView.class, view -> true);
    }

    /**
     * Passing the dialog found before makes the wait hold out for a new one. Passing null accepts
     * any WebDialog that is showing.
     */
    public static WebDialog payDialogAfter(final WebDialog previous) throws Exception {
        return until(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof WebDialog && dialog != previous && dialog.isShowing() ? (WebDialog) dialog : null;
        });
    }

    /**
     * Pre-order search: the view itself is tested first, then each child in index order, stopping
     * at the first match. It returns null when nothing in the tree matches.
     */
    public static <T extends View> T find(View view, Class<T> type, Predicate<T> matches) {
        T found = type.isInstance(view) && matches.test(type.cast(view)) ? type.cast(view) : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), type, matches);
        }
        return found;
    }

    /**
     * A Boolean.TRUE result is returned as it is. An exception thrown by the Callable ends the
     * wait at once rather than being retried.
     */
    public static <T> T until(Callable<T> value) throws Exception {
        for (int i = 0; i < 400; i++) {
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        // fail throws an AssertionError, so the return below only satisfies the compiler.
        fail("timed out");
        return null;
    }
}
