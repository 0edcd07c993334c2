/*
 * Test helpers for starting MainActivity and for calling a JavaScript interface the activity
 * registered on its WebView.
 */
package com.talreno.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

/** Starts MainActivity as Android would, on a host that reports a current WebView package. */
final class AppTestSupport {
    static final String SERVER_URL = "https://app-host.example";

    private AppTestSupport() {}

    static ActivityController<MainActivity> startMainActivity() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // The WebView package must be set before setup(), because setup() creates the activity
        // right away.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Calls a method of an interface the page sees, as the WebView does, by reflection. */
    static Object callInterface(WebView webView, String name, String method, Object... args) throws Exception {
        Object target = shadowOf(webView).getJavascriptInterface(name);
        // Matches only the name and the argument count among public methods, so the first overload
        // with that count wins.
        for (Method candidate : target.getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                // setAccessible lets a public method declared on a non-public class be invoked
                // reflectively.
                candidate.setAccessible(true);
                return candidate.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }
}
