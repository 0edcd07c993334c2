package com.talreno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsServerUrlAndInstallsExtras() {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        WebView webView = activity.getBridge().getWebView();
        ShadowWebView shadow = shadowOf(webView);

        assertEquals(AppTestSupport.SERVER_URL, shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebChromeClient() instanceof FullscreenWebChromeClient);
        assertNotNull(shadow.getJavascriptInterface("NativeDownloadBridge"));
        assertNotNull(shadow.getJavascriptInterface("AlipayBridge"));
        assertNotNull(shadow.getJavascriptInterface("ApiTransportBridge"));
    }
}
