/*
 * Checks that MD5 gives the same lowercase hex digest for a string and for a file holding the same
 * UTF-8 bytes, with all 32 digits kept. A missing file gives null.
 */
package com.dalnorel.updateApk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
public class MD5Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void digestsOfAStringAndAFileKeepTheirLeadingZeros() throws Exception {
        // The digest begins with 00, so a conversion that dropped leading zeros would give 30
        // digits and fail.
        String digest = "00a748b5cfa9c934731bcccc5716775a";
        assertEquals(digest, MD5.MD5Encrypt("race48"));

        File file = folder.newFile("race.apk");
        Files.write(file.toPath(), "race48".getBytes(StandardCharsets.UTF_8));
        assertEquals(digest, MD5.hash(file));
        // A file that does not exist returns null instead of throwing.
        assertNull(MD5.hash(new File(folder.getRoot(), "missing.apk")));
    }
}
