/*
 * Runs the app end to end the way Android starts it, against StubServer serving the update files
 * kept in stubs/update, and prints what it sees instead of asserting. It waits for the launcher to
 * hand on, prints the title and message of each dialog shown on the way, then starts the next
 * activity itself. Last, it prints whether race.getInstance() returns that activity.
 */
package com.dalnorel.race;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.dalnorel.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: runs the app as Android starts it, under Robolectric, against the
 * stub server with the update index in stubs/update, and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class Start {

    @Test
    public void start() throws Exception {
        // The folder path is relative to the working directory the tests run in.
        HttpServer server = StubServer.start(new File("stubs/update"));
        try {
            Activity launcher = Host.start(Host.launcher());
            // Blocks until the launcher starts its next activity, or fails once until's limit runs
            // out.
            Intent next = Host.until(() -> shadowOf(launcher).getNextStartedActivity());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle()
                        + " / " + shadowOf((AlertDialog) dialog).getMessage());
            }
            System.out.println(launcher.getClass().getSimpleName() + " hands on to "
                    + next.getComponent().getClassName());

            // The launcher started this intent with an explicit component, so Host.start can
            // resolve its class.
            Activity game = Host.start(next);
            System.out.println(game.getClass().getSimpleName() + " runs: the native game is loaded"
                    + (race.getInstance() == game ? " and getInstance() returns it" : ""));
        } finally {
            // Stopping in finally frees the port even when a wait above times out.
            server.stop(0);
        }
    }
}
