/*
 * Hosts the app's Capacitor WebView and adds native hooks to it. In onCreate it installs the
 * fullscreen chrome client and a NativeDownloadBridge, then registers two JavaScript interfaces
 * three times: at once, on the next posted message and after one second. Activity results, resume
 * and destroy are passed to the download bridge first. ApiTransportBridge lets page script switch
 * the WebView's mixed-content mode, but only while the loaded page sits under the configured
 * server URL. AlipayBridge starts a payment on a background thread.
 */
package com.talreno.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.getcapacitor.BridgeActivity;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "JueAlipay";
    private NativeDownloadBridge nativeDownloadBridge;
    /**
     * True only between onResume and onPause; isInForeground reads it.
     */
    private boolean activityResumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = getBridge().getWebView();
        if (webView != null) {
            webView.setWebChromeClient(new FullscreenWebChromeClient(getBridge()));
            nativeDownloadBridge = new NativeDownloadBridge(this);
            nativeDownloadBridge.install(webView);
            injectBridge(webView);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    injectBridge(webView);
                }
            });
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    injectBridge(webView);
                }
            }, 1000L);
        }
    }

    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        // The download bridge gets the first chance at each result. A true return means it
        // consumed the result, and the base class never sees it.
        if (nativeDownloadBridge != null
                && nativeDownloadBridge.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        activityResumed = true;
        if (nativeDownloadBridge != null) {
            nativeDownloadBridge.onHostResume();
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so that isInForeground already reports false while the
        // pause runs.
        activityResumed = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (nativeDownloadBridge != null) {
            nativeDownloadBridge.destroy();
        }
        super.onDestroy();
    }

    boolean isInForeground() {
        return activityResumed && !isFinishing() && !isDestroyed();
    }

    /**
     * Both interfaces are registered in one try block. An exception from either call is logged,
     * and any registration after it is skipped.
     */
    private void injectBridge(WebView webView) {
        try {
            webView.addJavascriptInterface(new AlipayJSBridge(this), "AlipayBridge");
            Log.d(TAG, "AlipayBridge injected");
            webView.addJavascriptInterface(new ApiTransportJSBridge(this), "ApiTransportBridge");
            Log.d(TAG, "ApiTransportBridge injected");
        } catch (Exception e) {
            Log.e(TAG, "AlipayBridge inject failed", e);
        }
    }

    private static class ApiTransportJSBridge {
        private final MainActivity activity;

        ApiTransportJSBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public boolean setPrivateHttpApi(String apiBaseUrl) {
            final boolean allowMixedContent = isPrivateHttpApi(apiBaseUrl);
            final CountDownLatch applied = new CountDownLatch(1);
            final AtomicBoolean success = new AtomicBoolean(false);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The page-origin check runs inside the UI runnable because it reads the
                        // WebView's current URL. If the check fails, success stays false.
                        if (!isConfiguredAppPage()
                                || activity.getBridge() == null
                                || activity.getBridge().getWebView() == null) {
                            return;
                        }
                        activity.getBridge().getWebView().getSettings()
                                .setMixedContentMode(allowMixedContent
                                        ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                                        : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                        success.set(true);
                    } catch (Exception e) {
                        Log.e("ApiTransport", "Failed to update WebView mixed-content mode", e);
                    } finally {
                        // Counting down in finally releases the waiting caller even after the
                        // early return or an exception.
                        applied.countDown();
                    }
                }
            });
            try {
                // If the wait times out, the result is false even if the runnable applies the mode
                // later.
                return applied.await(3L, TimeUnit.SECONDS) && success.get();
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers higher up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        private boolean isPrivateHttpApi(String value) {
            if (value == null || value.trim().isEmpty()) return false;
            try {
                URI uri = new URI(value.trim());
                if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) {
                    return false;
                }
                String host = uri.getHost();
                if (host == null) return false;
                host = host.toLowerCase(Locale.ROOT);
                if ("localhost".equals(host) || "127.0.0.1".equals(host)) return true;
                String[] parts = host.split("\\.");
                if (parts.length != 4) return false;
                int[] octets = new int[4];
                for (int index = 0; index < parts.length; index++) {
                    // Each part must be one to three digits, so parseInt always succeeds and gives
                    // a value from 0 to 999 before the 255 check.
                    if (!parts[index].matches("[0-9]{1,3}")) return false;
                    octets[index] = Integer.parseInt(parts[index]);
                    if (octets[index] > 255) return false;
                }
                return octets[0] == 10
                        || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                        || (octets[0] == 192 && octets[1] == 168);
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Scheme and host are compared without regard to case, and ports must be equal. URI
         * reports -1 for an absent port, so an explicit default port does not match an omitted
         * one. A server path of "/" accepts any page path.
         */
        private boolean isConfiguredAppPage() {
            try {
                if (activity.getBridge() == null || activity.getBridge().getWebView() == null) {
                    return false;
                }
                String server = activity.getBridge().getServerUrl();
                String page = activity.getBridge().getWebView().getUrl();
                if (server == null || page == null) {
                    return false;
                }
                URI appUri = new URI(server);
                URI pageUri = new URI(page);
                if (appUri.getScheme() == null
                        || !appUri.getScheme().equalsIgnoreCase(pageUri.getScheme())
                        || appUri.getHost() == null
                        || !appUri.getHost().equalsIgnoreCase(pageUri.getHost())
                        || appUri.getPort() != pageUri.getPort()) {
                    return false;
                }
                String appPath = normalizePath(appUri.getPath());
                String pagePath = normalizePath(pageUri.getPath());
                // With a server path of /app, the pages /app and /app/x match, but /application
                // does not, because a prefix only counts when it is followed by a slash.
                return appPath.equals("/")
                        || pagePath.equals(appPath)
                        || pagePath.startsWith(appPath + "/");
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Strips trailing slashes but keeps a lone root slash: "/a//" becomes "/a", "///" becomes
         * "/", and null or empty becomes "/".
         */
        private String normalizePath(String value) {
            if (value == null || value.isEmpty()) return "/";
            int length = value.length();
            while (length > 1 && value.charAt(length - 1) == '/') {
                length--;
            }
            return value.substring(0, length);
        }
    }

    private static class AlipayJSBridge {
        private final MainActivity activity;

        AlipayJSBridge(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Each call starts its own thread so that the blocking payV2 call stays off the calling
         * thread. The result is only logged and is never returned to the page.
         */
        @JavascriptInterface
        public void pay(final String orderInfo) {
            Log.d(TAG, "AlipayBridge.pay() called");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        PayTask task = new PayTask(activity);
                        Map<String, String> result = task.payV2(orderInfo, true);
                        Log.d(TAG, "PayTask result: " + result.get("resultStatus"));
                    } catch (Exception e) {
                        Log.e(TAG, "PayTask failed", e);
                    }
                }
            }).start();
        }
    }
}
