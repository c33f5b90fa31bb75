/*
 * Tests the payment WebDialog that race opens from buyCoin, driving it the way the WebView would.
 * The tests call the WebView's Chrome client, view client and script interface, taken from
 * Robolectric's shadow. openPayPage opens a fresh dialog and finds its WebView before each test.
 * Each closing path, whether a result URL, the x button or the back key, is expected to throw a
 * RuntimeException whose message is the reason. assertClosesWith catches it and waits for the
 * dialog to go. The last test checks this package's Message and Progress helpers on the main
 * thread.
 */
package com.miritro.iap.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalnorel.race.Host;
import com.dalnorel.race.race;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The pay WebDialog as race opens it, and the Message and Progress it shows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class WebDialogTest {

    /**
     * Set anew before each test by openPayPage, together with the dialog and its WebView.
     */
    private race game;
    private WebDialog dialog;
    private WebView webView;

    @Before
    public void openPayPage() throws Exception {
        game = (race) Host.start(new Intent(RuntimeEnvironment.getApplication(), race.class));
        // Type 1 is the type that raceTest shows opening the pay page.
        game.buyCoin("7", 6, 1);
        dialog = Host.payDialogAfter(null);
        webView = Host.webViewOf(dialog);
    }

    /**
     * If the close call returns normally, fail throws an AssertionError. That is not a
     * RuntimeException, so it is not caught by the catch below. After the expected exception, the
     * dialog must also stop showing.
     */
    private void assertClosesWith(String reason, Runnable close) throws Exception {
        try {
            close.run();
            fail("not closed");
        } catch (RuntimeException e) {
            assertEquals(reason, e.getMessage());
        }
        Host.until(() -> !dialog.isShowing());
    }

    @Test
    public void pageTitleAlertAndConfirmShowInTheDialog() throws Exception {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The receiver does nothing; getResult turns true only once the result is confirmed.
        JsResult alerted = new JsResult(result -> { });
        // Both calls run on the main thread, since they change the dialog's views and show a
        // toast.
        Host.onMain(() -> {
            chrome.onReceivedTitle(webView, "充值中心");
            chrome.onJsAlert(webView, "http://pay.example/", "支付成功", alerted);
        });
        // The page title is shown in a TextView inside the dialog's own layout.
        assertNotNull(Host.find(dialog.getWindow().peekDecorView(), TextView.class,
                text -> "充值中心".contentEquals(text.getText())));
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
        // The alert is shown as a toast and confirmed at once, so the page is never held waiting.
        assertTrue(alerted.getResult());

        // Posted without waiting for it, because the confirm dialog waits for a button. Waiting on
        // it through onMain would time out, so the test polls for the dialog instead.
        new Handler(Looper.getMainLooper()).post(
                () -> chrome.onJsConfirm(webView, "http://pay.example/", "确认支付？", new JsResult(result -> { })));
        // The confirm dialog carries a fixed title, not the page's.
        AlertDialog confirm = Host.alertTitled("来自网页的消息");
        assertEquals("确认支付？", shadowOf(confirm).getMessage());
        assertEquals("确定", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("取消", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
    }

    @Test
    public void loadingShowsProgressAndUppayAndOtherSitesOpenAViewIntent() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // onPageStarted shows a loading ProgressDialog, and the URL with the custom scheme is
        // handed to a VIEW intent rather than loaded.
        Host.onMain(() -> {
            client.onPageStarted(webView, "http://pay.example/pay.php", null);
            client.shouldOverrideUrlLoading(webView, "uppay://pay?tn=1");
        });
        assertEquals("加载中...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        Intent uppay = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, uppay.getAction());
        assertEquals(Uri.parse("uppay://pay?tn=1"), uppay.getData());

        // A URL on the pay host stays in the WebView and returns false. A URL on another host
        // returns true and is opened by a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://pay.example/pay.php?a=next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/"));
        assertEquals(Uri.parse("http://other.example/"), shadowOf(game).getNextStartedActivity().getData());
        assertFalse(webView.getSettings().getAllowFileAccess());
    }

    @Test
    public void iapPayUrlClosesWithItsResult() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The iap pay URL ending in success closes the dialog with success as its reason.
        assertClosesWith("success", () -> client.shouldOverrideUrlLoading(webView, "iap://pay/success"));
    }

    @Test
    public void closeButtonCloses() throws Exception {
        // The close button is the TextView whose text is x.
        TextView x = Host.find(dialog.getWindow().peekDecorView(), TextView.class,
                text -> "x".contentEquals(text.getText()));
        assertClosesWith("close", x::performClick);
    }

    @Test
    public void backKeyCloses() throws Exception {
        // Only the key-down event for the back key is sent; that alone is expected to close.
        assertClosesWith("close", () -> dialog.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void pageScriptTipsShowOnTheMainThread() throws Exception {
        // The page's script interface is registered under the name iap.
        Object iap = shadowOf(webView).getJavascriptInterface("iap");
        // Called on the test thread, not the main thread, so showing the tips is up to the
        // interface itself. The test can only poll for the result.
        call(iap, "showTips", 0, "支付", "请稍候");
        // Waits until the latest dialog is a ProgressDialog that is showing.
        ProgressDialog tips = Host.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (ProgressDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals("请稍候", shadowOf(tips).getMessage());
        call(iap, "hideTips");
        Host.until(() -> !tips.isShowing());
    }

    /** As the WebView's bridge calls the page's script interface: on a thread of its own. */
    private static void call(Object bridge, String name, Object... args) throws Exception {
        // getMethods lists public methods, inherited ones included, and each one with the given
        // name is invoked with the same arguments.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // The bridge's class may not be public. Invoking even a public method of such a
                // class from another package throws IllegalAccessException unless access is
                // allowed.
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
    }

    @Test
    public void messageShowsAToastAndProgressASpinnerOrABar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Message.show puts its text in a toast.
        Host.onMain(() -> Message.show(context, "充值成功"));
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());

        Host.onMain(() -> Progress.show(context, "支付", "请稍候"));
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(ProgressDialog.STYLE_SPINNER, shadowOf(spinner).getProgressStyle());
        // The bar and its progress are set in one main-thread task, so the bar reads 7 when the
        // test looks.
        Host.onMain(() -> {
            Progress.show(context, "支付", "正在下载", 3, 10);
            Progress.setProgress(7);
        });
        ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(spinner.isShowing());
        assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(bar).getProgressStyle());
        assertEquals(7, bar.getProgress());
        // Closing runs on the main thread like the calls that opened it.
        Host.onMain(Progress::close);
        assertFalse(bar.isShowing());
    }
}
