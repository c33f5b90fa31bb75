/*
 * Tests the race activity's public calls, each against a freshly started activity. Before each
 * test, startGame gives the telephony service a fixed device id, starts StubServer on an empty
 * folder, and starts race directly. Results are read from Robolectric's records of toasts, started
 * intents and dialogs. Because StubServer's race.php handler replies with the URL-decoded body it
 * received, the toast text shows exactly which fields were posted.
 */
package com.dalnorel.race;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.dalnorel.stubs.StubServer;
import com.miritro.iap.util.WebDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class raceTest {

    /**
     * The %d is the payid each buyCoin type should produce. The iemi value is the same string that
     * get_model returns in modelAndUtf8Encoding.
     */
    private static final String PAY = "http://pay.example/pay.php?m=Index&a=makeCase&gameid=1&sectionid=1&payid=%d"
            + "&privateField=wap&id=7&money=6&iemi=robolectric860000000000001";

    @Rule
    public TemporaryFolder updates = new TemporaryFolder();

    private HttpServer server;
    private race game;

    @Before
    public void startGame() throws Exception {
        // The device id is set before the activity starts, so the game reads this value.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setDeviceId("860000000000001");
        // The folder stays empty, so update requests get a 404. The root and race.php contexts
        // still answer.
        server = StubServer.start(updates.getRoot());
        game = (race) Host.start(new Intent(RuntimeEnvironment.getApplication(), race.class));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void startLoadsTheNativeGameAndKeepsTheScreenOn() {
        assertSame(game, race.getInstance());
        assertNotEquals(0, game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void userInfoIsPostedFromEitherEntryAndTheReplyToasted() throws Exception {
        // COIN is filled with 100 for the first call and 200 for the second. The other fields come
        // from the arguments and the device setup.
        String posted = "GUID=g1&MODEL=robolectric&IMEI=860000000000001&COIN=%d&TOTAL=5&VERSION=1.0";
        game.PostUserInfo("g1", 100, 5);
        assertEquals(String.format(posted, 100), Host.until(ShadowToast::getTextOfLatestToast));
        game.postUserInfoCreateThread("g1", 200, 5);
        // The second call's toast is matched by count, because the text of the latest toast would
        // already be the first reply.
        assertEquals(String.format(posted, 200), Host.until(() -> ShadowToast.shownToastCount() == 2
                ? ShadowToast.getTextOfLatestToast() : null));
    }

    @Test
    public void aReplyOfTwoCharactersShowsNoToast() throws Exception {
        // Replaces the echoing handler with one that replies with just the two bytes ok.
        server.removeContext("/race.php");
        server.createContext("/race.php", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        game.PostUserInfo("g1", 100, 5);
        // The expected outcome is that no toast appears, so there is nothing to poll for and a
        // fixed wait is used instead.
        Thread.sleep(1500);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void sharePictureStartsAChooserWithTheShotAndTheLink() throws Exception {
        game.sharePicture();
        // The chooser carries the activity's title, and its EXTRA_INTENT holds the send intent
        // with the PNG and the text checked below.
        Intent chooser = Host.until(() -> shadowOf(game).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(game.getTitle(), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.parse("file:///data/data/com.dalnorel.race/shot.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(":http://game.example/rae.apk", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void buyCoinOpensThePayPageForTypesOneAndTwoOnly() throws Exception {
        // Type 1 is expected to give payid 2 and type 2 payid 3. Type 3 is expected to open no new
        // dialog.
        game.buyCoin("7", 6, 1);
        WebDialog first = Host.payDialogAfter(null);
        assertEquals(String.format(PAY, 2), Host.until(shadowOf(Host.webViewOf(first))::getLastLoadedUrl));
        game.buyCoin("7", 6, 2);
        WebDialog second = Host.payDialogAfter(first);
        assertEquals(String.format(PAY, 3), Host.until(shadowOf(Host.webViewOf(second))::getLastLoadedUrl));
        game.buyCoin("7", 6, 3);
        // The empty task runs only after main-thread work queued before it, so a dialog queued by
        // the type 3 call would already be showing.
        Host.onMain(() -> { });
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void modelAndUtf8Encoding() {
        assertEquals("robolectric860000000000001", game.get_model());
        // Form encoding of the UTF-8 bytes: each non-ASCII byte becomes a %XX escape, the space
        // becomes +, and & becomes %26.
        assertEquals("%E8%B5%9B%E8%BD%A6+a%26b", game.getUTF8XMLString("赛车 a&b"));
    }
}
