/*
 * Robolectric tests of the app's APK self-update, driven through
 * NativeDownloadBridge.installApkUpdate. The bridge enqueues a DownloadManager request and records
 * its id and target file in the "apk_update" preferences. completeDownload then does the download
 * provider's part: it copies a prebuilt APK into that file, sets the request status and broadcasts
 * completion. The app compares the APK's version with its own, sends the user to the
 * install-sources settings when installs are not allowed, and then starts the installer. Queued
 * main-looper work is idled after each step, because prefs, toasts and started activities are only
 * checked after it has run.
 */
package com.talreno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateTest {
    /**
     * The refusals test shows the accepted form: https, this host, no fragment; changing any one
     * of these is refused.
     */
    private static final String UPDATE_URL = "https://app-host.example/static/app.apk";

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider caches each authority's roots statically, and Robolectric gives each test new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is read with get(null) after setAccessible; if
        // the field name changes, getDeclaredField throws and every test fails in setup.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void updateRunsFromDownloadToInstaller() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        NativeDownloadBridge bridge = bridgeOf(activity);
        // With installs disallowed, a finished download must detour through the unknown-sources
        // settings screen before the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);

        assertEquals("started", bridge.installApkUpdate(UPDATE_URL));
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = activity.getSharedPreferences("apk_update", Context.MODE_PRIVATE);
        // The -1 default is not a real request id, so a missing entry fails at getRequest below
        // instead of passing silently.
        long id = prefs.getLong("download_id", -1);
        File file = new File(prefs.getString("file_path", null));
        // The file must sit in the app's external Downloads folder, which is what the
        // update_downloads path of the installer URI below resolves to.
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        assertEquals(Uri.parse(UPDATE_URL), shadowOf(downloadManager().getRequest(id)).getUri());

        // The completion comes from the download provider, another app, so the receiver must be exported.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream().anyMatch(receiver ->
                receiver.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        && (receiver.flags & Context.RECEIVER_EXPORTED) != 0));
        // Version 2 is newer than the app; the refusals test shows version 1 is rejected as not
        // newer.
        completeDownload(activity, id, file, 2, DownloadManager.STATUS_SUCCESSFUL);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission and then returning the settings result is what makes the app go
        // on to the installer.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The URI is the FileProvider authority plus the update_downloads root name plus the file
        // name, not a file: path.
        assertEquals("content://com.talreno.app.fileprovider/update_downloads/" + file.getName(),
                installer.getData().toString());

        // A second request after a completed download reuses the stored file: the installer opens
        // again and the request count stays 1.
        assertEquals("started", bridge.installApkUpdate(UPDATE_URL));
        shadowOf(Looper.getMainLooper()).idle();
        installer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals(1, downloadManager().getRequestCount());

        // A successful installer result shows the success toast and clears the stored download id.
        shadowOf(activity).receiveResult(installer, Activity.RESULT_OK, null);
        assertEquals("更新安装完成", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("download_id"));
    }

    @Test
    public void pendingUpdateIsRestoredAndInstallerShownOnResumeOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager downloads = context.getSystemService(DownloadManager.class);
        // DownloadManager ids start at 1 on a device; the shadow's first id is 0.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("https://app-host.example/other")));
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse(UPDATE_URL)));
        // The name is arbitrary; the app finds the file through file_path, not by its name.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "manlin-update-1.apk");
        file.getParentFile().mkdirs();
        Files.copy(new File("target/android/update-2.apk").toPath(), file.toPath());
        shadowOf(downloadManager().getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // commit() writes synchronously, so the prefs exist before the activity reads them.
        context.getSharedPreferences("apk_update", Context.MODE_PRIVATE).edit()
                .putLong("download_id", id).putString("file_path", file.getAbsolutePath()).commit();
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);

        // setup() runs create, start and resume, so the installer must already be started when it
        // returns.
        ActivityController<MainActivity> controller = AppTestSupport.startMainActivity();
        MainActivity activity = controller.get();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // A later resume must not start the installer a second time.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void refusals() throws Exception {
        MainActivity activity = AppTestSupport.startMainActivity().get();
        NativeDownloadBridge bridge = bridgeOf(activity);
        SharedPreferences prefs = activity.getSharedPreferences("apk_update", Context.MODE_PRIVATE);

        // Untrusted URLs.
        assertEquals("更新地址无效", bridge.installApkUpdate("http://app-host.example/static/app.apk"));
        assertEquals("更新地址无效", bridge.installApkUpdate("https://other.example/static/app.apk"));
        assertEquals("更新地址无效", bridge.installApkUpdate("https://app-host.example/static/app.apk#x"));
        // None of the refused URLs reached DownloadManager.
        assertEquals(0, downloadManager().getRequestCount());

        // An APK that is not newer than the app.
        bridge.installApkUpdate(UPDATE_URL);
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(prefs.getString("file_path", null));
        // Version 1 is not newer, so the app shows the up-to-date toast, deletes the file and
        // forgets the download.
        completeDownload(activity, prefs.getLong("download_id", -1), file, 1, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(prefs.contains("download_id"));

        // A failed download ends the update, and a new one can start.
        bridge.installApkUpdate(UPDATE_URL);
        shadowOf(Looper.getMainLooper()).idle();
        file = new File(prefs.getString("file_path", null));
        // A failed status gives the retry toast, clears the prefs and starts no activity.
        completeDownload(activity, prefs.getLong("download_id", -1), file, 2, DownloadManager.STATUS_FAILED);
        assertEquals("更新下载失败，请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("download_id"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        bridge.installApkUpdate(UPDATE_URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.contains("download_id"));
    }

    /**
     * Returns the same object the page calls under that name.
     */
    private static NativeDownloadBridge bridgeOf(MainActivity activity) {
        return (NativeDownloadBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("NativeDownloadBridge");
    }

    /**
     * Robolectric returns the same service instance the app enqueues on, so its requests are
     * visible here.
     */
    private static ShadowDownloadManager downloadManager() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf(context.getSystemService(DownloadManager.class));
    }

    /** Plays DownloadManager's part: the file lands, the status is set and the completion is broadcast. */
    private static void completeDownload(MainActivity activity, long id, File file, int version, int status)
            throws Exception {
        // REPLACE_EXISTING lets this overwrite a file already at the target path instead of
        // throwing.
        Files.copy(new File("target/android/update-" + version + ".apk").toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        shadowOf(downloadManager().getRequest(id)).setStatus(status);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The completion receiver runs on the main looper, so it is idled before the caller checks
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
