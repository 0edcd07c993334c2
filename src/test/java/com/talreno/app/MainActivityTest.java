/*
 * Robolectric tests of how MainActivity sets up its WebView: the start URL, the fullscreen chrome
 * client, the three JavaScript interfaces, the Alipay pay path through the PayTask stub, and the
 * ApiTransportBridge switch for mixed content. Each test starts its own activity through
 * AppTestSupport, and the interfaces are called by reflection, as the page would call them.
 */
package com.talreno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsServerUrlAndInstallsExtras() {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);

        assertEquals(AppTestSupport.SERVER_URL, shadow.getLastLoadedUrl());
        // Fullscreen video depends on this client, which the next two tests drive directly.
        assertTrue(shadow.getWebChromeClient() instanceof FullscreenWebChromeClient);
        assertNotNull(shadow.getJavascriptInterface("NativeDownloadBridge"));
        assertNotNull(shadow.getJavascriptInterface("AlipayBridge"));
        assertNotNull(shadow.getJavascriptInterface("ApiTransportBridge"));
    }

    @Test
    public void fullscreenViewCoversDecorViewAndIsPutBack() {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        WebChromeClient client = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        View decorView = activity.getWindow().getDecorView();
        View video = new View(activity);
        AtomicInteger hidden = new AtomicInteger();
        // Saved so that the test can check the orientation is restored after hiding.
        int orientation = activity.getRequestedOrientation();

        // The overload with a requested orientation; the callback only counts how often the view
        // is dismissed.
        client.onShowCustomView(video, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hidden::incrementAndGet);
        // The video is added to the decor view itself, so it covers the whole window.
        assertSame(decorView, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        client.onHideCustomView();
        // A second hide must be a no-op: the count below proves the callback ran exactly once.
        client.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(orientation, activity.getRequestedOrientation());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(1, hidden.get());
    }

    @Test
    public void secondFullscreenRequestIsDeclinedAtOnce() {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        WebChromeClient client = shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
        View first = new View(activity);
        View second = new View(activity);
        AtomicInteger firstHidden = new AtomicInteger();
        AtomicInteger secondHidden = new AtomicInteger();

        client.onShowCustomView(first, firstHidden::incrementAndGet);
        // The second request is refused at once: its own callback runs, the first view stays up
        // and its callback is not called.
        client.onShowCustomView(second, secondHidden::incrementAndGet);

        assertNotNull(first.getParent());
        assertNull(second.getParent());
        assertEquals(0, firstHidden.get());
        assertEquals(1, secondHidden.get());
    }

    @Test
    public void payLogsTheStandInsUnpaidResult() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        // The result arrives off the test thread, so the log is polled below for up to 5 s in 20
        // ms steps.
        AppTestSupport.callInterface(activity.getBridge().getWebView(), "AlipayBridge", "pay", "order=1");

        long deadline = System.currentTimeMillis() + 5000;
        // The PayTask stub always answers resultStatus 6001, which is the value expected in the
        // log.
        while (!logged("JueAlipay", "PayTask result: 6001") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(logged("JueAlipay", "PayTask result: 6001"));
    }

    @Test
    public void privateHttpApiSwitchesMixedContentOnlyForPrivateHttpHosts() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        WebView webView = activity.getBridge().getWebView();
        String[] allowed = {"http://localhost:8080/api", "http://127.0.0.1", "http://10.0.0.5",
                "http://172.16.0.1", "http://172.31.255.255", "http://192.168.1.20:3000"};
        // Each refused URL fails one rule: not http, a public host, userinfo, an octet of 256,
        // 172.32, 192.169, or empty.
        String[] refused = {"https://192.168.1.20", "http://api.example.com", "http://user@10.0.0.5",
                "http://10.0.0.256", "http://172.32.0.1", "http://192.169.0.1", ""};
        for (String url : allowed) {
            assertEquals(url, true, AppTestSupport.callInterface(webView, "ApiTransportBridge", "setPrivateHttpApi", url));
            assertEquals(url, WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, webView.getSettings().getMixedContentMode());
        }
        for (String url : refused) {
            // An accepted URL is set first, so the assertion proves that the refused URL switches
            // the mode back to NEVER_ALLOW rather than just leaving the default.
            AppTestSupport.callInterface(webView, "ApiTransportBridge", "setPrivateHttpApi", "http://10.0.0.5");
            // The call still returns true for a refused URL; only the mode shows the refusal.
            assertEquals(url, true, AppTestSupport.callInterface(webView, "ApiTransportBridge", "setPrivateHttpApi", url));
            assertEquals(url, WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        }

        // Off the server URL the call returns false. The mode was already NEVER_ALLOW after the
        // loop, so this shows the private URL did not switch it on.
        webView.loadUrl("https://other.example/");
        assertEquals(false, AppTestSupport.callInterface(webView, "ApiTransportBridge", "setPrivateHttpApi", "http://10.0.0.5"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    private static boolean logged(String tag, String message) {
        // Compares messages exactly, so a log line with extra text does not count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) return true;
        }
        return false;
    }
}
