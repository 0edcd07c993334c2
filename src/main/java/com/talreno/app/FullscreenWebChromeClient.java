/*
 * Puts a page's fullscreen view over the whole activity window and takes it down again on request.
 * onShowCustomView adds the supplied view to the window's decor view at full size, hides the
 * system bars and lets the layout extend into display cutouts. Before changing anything it saves
 * the old system UI flags, cutout mode and, through the orientation overload, the requested
 * orientation. onHideCustomView restores those and then notifies the stored callback. Only one
 * custom view can be shown at a time, and customView is non-null exactly while one is attached.
 */
package com.talreno.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

final class FullscreenWebChromeClient extends BridgeWebChromeClient {
    private final Activity activity;
    private ViewGroup decorView;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private int originalRequestedOrientation;
    private int originalSystemUiVisibility;
    /**
     * Written only on API 28 and later, because only those levels have a cutout mode to save or
     * restore.
     */
    private int originalCutoutMode;
    /**
     * Set only when the orientation overload changed the orientation, so onHideCustomView does not
     * overwrite an orientation it never touched.
     */
    private boolean restoreRequestedOrientation;

    FullscreenWebChromeClient(Bridge bridge) {
        super(bridge);
        this.activity = bridge.getActivity();
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // A second request while one view is shown, or any request while the activity is
        // finishing, is refused by reporting the view as hidden straight away.
        if (customView != null || activity.isFinishing()) {
            callback.onCustomViewHidden();
            return;
        }
        Window window = activity.getWindow();
        View content = window.getDecorView();
        // The overlay is added as a child of the decor view, so a decor view that is not a
        // ViewGroup cannot host it.
        if (!(content instanceof ViewGroup)) {
            callback.onCustomViewHidden();
            return;
        }

        customView = view;
        decorView = (ViewGroup) content;
        customViewCallback = callback;
        // These values are captured before anything is changed so that onHideCustomView can put
        // them back.
        originalSystemUiVisibility = content.getSystemUiVisibility();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            originalCutoutMode = attributes.layoutInDisplayCutoutMode;
            // API 30 and later use ALWAYS; API 28 and 29 fall back to SHORT_EDGES.
            attributes.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                    : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(attributes);
        }
        // Below API 35 the decor view is told not to fit system windows, so the full-size child
        // draws under the bar areas.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false);
        }
        decorView.addView(
                view,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, content);
        // With the bars hidden, a swipe shows them only briefly and they hide again.
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        onShowCustomView(view, callback);
        // The identity check confirms that the call above accepted this view. If it was refused,
        // the orientation is left alone, and UNSPECIFIED means the page asked for no change.
        if (customView == view && requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            originalRequestedOrientation = activity.getRequestedOrientation();
            restoreRequestedOrientation = true;
            activity.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public void onHideCustomView() {
        // Returns early when nothing is shown, so extra hide calls do nothing.
        if (customView == null) {
            return;
        }
        Window window = activity.getWindow();
        if (customView.getParent() instanceof ViewGroup) {
            ((ViewGroup) customView.getParent()).removeView(customView);
        }
        customView = null;
        decorView = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.layoutInDisplayCutoutMode = originalCutoutMode;
            window.setAttributes(attributes);
        }
        if (restoreRequestedOrientation) {
            activity.setRequestedOrientation(originalRequestedOrientation);
            restoreRequestedOrientation = false;
        }
        View content = window.getDecorView();
        WindowCompat.getInsetsController(window, content).show(WindowInsetsCompat.Type.systemBars());
        // The raw flags saved at show time are applied after the bars are shown, so the window
        // ends in its earlier UI state.
        content.setSystemUiVisibility(originalSystemUiVisibility);
        // The callback field is cleared before it is invoked, so each accepted show gets exactly
        // one hidden notification.
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
    }
}
