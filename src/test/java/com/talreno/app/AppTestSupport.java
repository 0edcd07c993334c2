package com.talreno.app;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android would, on a host that reports a current WebView package. */
final class AppTestSupport {
    static final String SERVER_URL = "https://app-host.example";

    private AppTestSupport() {}

    static ActivityController<MainActivity> startMainActivity() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
