/*
 * Checks that Network.isAvailable and Network.fetch fail while nothing answers and succeed once
 * StubServer is up. StubServer serves the folder that holds patch.json. The URL's host has to
 * reach that local server for the second half to pass.
 */
package com.dalnorel.updateApk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalnorel.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class NetworkTest {

    @Rule
    public TemporaryFolder updates = new TemporaryFolder();

    @Test
    public void availableAndFetchedOnlyWhileTheServerAnswers() throws Exception {
        String url = "http://updates.example/update/patch.json";
        Files.write(new File(updates.getRoot(), "patch.json").toPath(), "{\"verCode\": 2,\n\"verName\": \"新\"}".getBytes(StandardCharsets.UTF_8));
        // Before the server starts nothing is listening, so the probe reports unavailable within
        // the 2000 it is given.
        assertFalse(Network.isAvailable(2000));
        // A failed fetch returns null rather than throwing.
        assertNull(Network.fetch(url));

        HttpServer server = StubServer.start(updates.getRoot());
        try {
            assertTrue(Network.isAvailable(2000));
            // The expected text ends with a newline that the file lacks, so fetch ends each line
            // it reads with a newline, including the last one.
            assertEquals("{\"verCode\": 2,\n\"verName\": \"新\"}\n", Network.fetch(url));
        } finally {
            // Stopping in finally frees the port even if an assertion fails.
            server.stop(0);
        }
    }
}
