/*
 * Runs the launcher activity against StubServer to test how it handles an update check. Each test
 * may first write a patch.json index into a temporary folder served under /update/, then launches
 * the app. It then checks one of two outcomes: the launcher hands on to the race activity and
 * finishes, or it stops on a patch prompt with a given message and buttons. Only the offline test
 * starts no server, so its check never reaches a server and no checking dialog is expected.
 */
package com.dalnorel.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.dalnorel.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class MainActivityTest {

    @Rule
    public TemporaryFolder updates = new TemporaryFolder();

    /**
     * Stays null in tests that never call serve, which is why stopServer checks it before
     * stopping.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once and frees the fixed port for the next test.
            server.stop(0);
        }
    }

    /**
     * StubServer maps a request path under /update/ to a file under the folder it is given. The
     * index written here is therefore served as /update/patch.json.
     */
    private void serve(String index) throws IOException {
        Files.write(new File(updates.getRoot(), "patch.json").toPath(), index.getBytes(StandardCharsets.UTF_8));
        server = StubServer.start(updates.getRoot());
    }

    /**
     * Only the version code, version name, package name and optional flag vary between tests. For
     * example, index(2, "2.0", "com.dalnorel.race", false) yields a mandatory index whose verCode
     * is 2.
     */
    private static String index(int verCode, String verName, String pkgName, boolean optional) {
        return String.format("{\"verCode\": %d, \"verName\": \"%s\", \"pkgName\": \"%s\", \"apkName\": \"race\","
                + " \"optional\": %b, \"stripped\": false, \"singature\": \"\", \"details\": \"新赛道\"}",
                verCode, verName, pkgName, optional);
    }

    private static Activity launch() throws Exception {
        return Host.start(Host.launcher());
    }

    /**
     * Waits for the launcher to start the race activity and then to finish itself. The online flag
     * states whether the checking dialog must be among the dialogs shown, which is true only when
     * a server answered.
     */
    private static void assertEntersGame(Activity launcher, boolean online) throws Exception {
        Intent next = Host.until(() -> shadowOf(launcher).getNextStartedActivity());
        assertEquals(race.class.getName(), next.getComponent().getClassName());
        Host.until(launcher::isFinishing);
        String checking = launcher.getString(R.string.patch_checking_title);
        assertEquals(online, ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> checking.equals(shadowOf((AlertDialog) dialog).getTitle())));
    }

    /**
     * Waits for the alert titled with the patch title string, then compares its message and the
     * labels of its positive and negative buttons.
     */
    private static void assertPrompt(Activity launcher, String message, String okay, String cancel) throws Exception {
        AlertDialog dialog = Host.alertTitled(launcher.getString(R.string.patch_title));
        assertEquals(message, shadowOf(dialog).getMessage());
        assertEquals(okay, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(cancel, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void offlineStartEntersTheGame() throws Exception {
        // No server is running, so the game is entered without the checking dialog ever appearing.
        assertEntersGame(launch(), false);
    }

    @Test
    public void indexThatIsNotJsonEntersTheGame() throws Exception {
        // The server answers, so the checking dialog appears, but a body that is not JSON still
        // lets the launcher go on to the game.
        serve("<html>404</html>");
        assertEntersGame(launch(), true);
    }

    @Test
    public void anotherPackagesIndexEntersTheGame() throws Exception {
        // verCode 9 is higher than the installed one, but the package name differs, so the index
        // is ignored.
        serve(index(9, "9.0", "com.example.other", false));
        assertEntersGame(launch(), true);
    }

    @Test
    public void indexNotNewerEntersTheGame() throws Exception {
        // Version code 1 and name 1.0 match the installed version, which the prompt messages below
        // show as 1.0 with code 1, so no prompt appears.
        serve(index(1, "1.0", "com.dalnorel.race", false));
        assertEntersGame(launch(), true);
    }

    @Test
    public void newerMandatoryPatchPromptsPatchOrExit() throws Exception {
        // verCode 2 beats the installed 1, and optional false gives the prompt whose negative
        // button exits. The launcher stays open while the prompt waits.
        serve(index(2, "2.0", "com.dalnorel.race", false));
        Activity launcher = launch();
        assertPrompt(launcher,
                "当前版本：1.0（1）\n最新版本：2.0（2）\n\n新赛道\n\n必须更新后才能进入游戏。",
                "更新", "退出");
        assertFalse(launcher.isFinishing());
    }

    @Test
    public void newerOptionalPatchByNamePromptsPatchOrEnter() throws Exception {
        // The version code equals the installed 1, yet the differing name 1.1 still counts as
        // newer. optional true makes the negative button enter the game.
        serve(index(1, "1.1", "com.dalnorel.race", true));
        Activity launcher = launch();
        assertPrompt(launcher,
                "当前版本：1.0（1）\n最新版本：1.1（1）\n\n新赛道\n\n是否现在更新？",
                "更新", "进入游戏");
    }
}
