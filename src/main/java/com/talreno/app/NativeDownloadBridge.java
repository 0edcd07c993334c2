/*
 * Connects a WebView page to native Android file saving and to an in-app APK self-update. For
 * saving, JavaScript calls begin to open the system create-document picker. onActivityResult then
 * sends the chosen document either to a background HTTP copy or to an output stream that the page
 * fills through append and finish. The page polls status and ends with release. For updating,
 * installApkUpdate queues a DownloadManager download. The completion receiver or
 * restorePendingUpdate checks the APK, and launchApkInstaller opens the installer, going through
 * the unknown-sources setting first when needed. Update progress is kept in shared preferences so
 * it survives a process restart. install must run before any JavaScript call, and the host
 * activity must forward onActivityResult and onHostResume.
 */
package com.talreno.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class NativeDownloadBridge {
    private static final String TAG = "ManlinDownload";
    private static final int CREATE_DOCUMENT_REQUEST = 27921;
    private static final int INSTALL_SOURCE_REQUEST = 27922;
    private static final int INSTALL_APK_REQUEST = 27923;
    private static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String UPDATE_PREFS = "apk_update";
    private static final String UPDATE_ID_KEY = "download_id";
    private static final String UPDATE_FILE_KEY = "file_path";
    /**
     * Limit on one Base64 chunk in characters: 524288 characters decode to at most 393216 bytes,
     * because every 4 characters yield 3 bytes.
     */
    private static final int MAX_BASE64_CHARS = 512 * 1024;

    private final MainActivity activity;
    /**
     * A concurrent map because JavaScript interface methods run on a WebView binder thread, while
     * the main thread and download threads also read and remove sessions.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Allows only one update at a time; it is set when an update is enqueued or restored, and only
     * clearUpdateSession resets it.
     */
    private final AtomicBoolean updateInProgress = new AtomicBoolean(false);
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The completion broadcast arrives for every DownloadManager download, so any id other
            // than the pending update is ignored.
            if (id != pendingUpdateDownloadId) return;
            handleUpdateDownload(id);
        }
    };

    private WebView webView;
    private String userAgent;
    /**
     * Id of the session whose picker is open; while it is non-null, begin refuses to open a second
     * picker.
     */
    private String pickerId;
    /**
     * -1 means no update download is pending.
     */
    private long pendingUpdateDownloadId = -1;
    private File pendingUpdateFile;
    private Uri pendingInstallerUri;
    /**
     * This flag and installerLaunched stop onHostResume from reopening the installer while the
     * settings screen or the installer itself is in front.
     */
    private boolean waitingForInstallSourcePermission;
    private boolean installerLaunched;
    private boolean updateReceiverRegistered;

    NativeDownloadBridge(MainActivity activity) {
        this.activity = activity;
    }

    void install(WebView webView) {
        this.webView = webView;
        // The WebView's user agent is captured here so that saveHttp, on its own thread, can send
        // the same value.
        userAgent = webView.getSettings().getUserAgentString();
        webView.addJavascriptInterface(this, "NativeDownloadBridge");
        registerUpdateReceiver();
        // Picks up an update download started by an earlier process, which may already have
        // finished.
        restorePendingUpdate();

        webView.setDownloadListener((url, ua, contentDisposition, mime, length) -> {
            if (!isAppPage() || !isHttpUrl(url)) return;
            // Routes WebView downloads into the same save flow; a size of -1 means unknown, which
            // turns off the length checks.
            begin(URLUtil.guessFileName(url, contentDisposition, mime), mime, url, -1);
        });
    }

    /**
     * Returns at once and posts the real work to the main thread, since this runs on a binder
     * thread. If an update is already in progress, it re-prompts the installer instead of starting
     * a second download. It clears the persisted prompt flag first so the launch goes ahead. When
     * no APK is ready yet, it does nothing but still reports started.
     */
    @JavascriptInterface
    public String installApkUpdate(String url) {
        if (!isTrustedUpdateUrl(url)) return "更新地址无效";
        if (!updateInProgress.compareAndSet(false, true)) {
            main.post(() -> {
                if (pendingInstallerUri == null) return;
                activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("install_prompted", false)
                    .apply();
                installerLaunched = false;
                launchApkInstaller();
            });
            return "started";
        }
        main.post(() -> enqueueApkUpdate(url));
        return "started";
    }

    /**
     * Relaunches the installer when the user comes back to the app, unless a settings result is
     * awaited or the installer is already open. The persisted install_prompted flag also
     * suppresses the relaunch after a process restart, once the prompt has been shown.
     */
    void onHostResume() {
        if (pendingInstallerUri != null
            && !waitingForInstallSourcePermission
            && !installerLaunched) {
            SharedPreferences prefs = activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
            if (prefs.getBoolean("install_prompted", false)) return;
            launchApkInstaller();
        }
    }

    void destroy() {
        if (!updateReceiverRegistered) return;
        try {
            activity.unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        updateReceiverRegistered = false;
    }

    /**
     * Accepts only https on the default port, with no user info and no fragment, one of two fixed
     * hosts, and exactly that path; the query is not checked. For example, the same URL with port
     * 8443 is rejected. A parse failure or null input ends in the catch and returns false.
     */
    private boolean isTrustedUpdateUrl(String value) {
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawUserInfo() == null
                && uri.getFragment() == null
                && ("app-host.example".equalsIgnoreCase(host) || "www.app-host.example".equalsIgnoreCase(host))
                && "/static/app.apk".equals(uri.getPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the receiver is registered as exported: the completion is sent by the
        // download provider, another app, and would not reach a not-exported receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(updateReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            activity.registerReceiver(updateReceiver, filter);
        }
        updateReceiverRegistered = true;
    }

    /**
     * A stored id of zero or less, or a missing path, means nothing to restore.
     */
    private void restorePendingUpdate() {
        SharedPreferences prefs = activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE);
        long downloadId = prefs.getLong(UPDATE_ID_KEY, -1);
        String filePath = prefs.getString(UPDATE_FILE_KEY, null);
        if (downloadId <= 0 || filePath == null) return;
        File file = new File(filePath);
        File expectedDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Only trust a stored path that lies inside the app's own download directory.
        try {
            // The separator is added so that a sibling directory whose name merely starts with the
            // same text does not pass the prefix test.
            if (expectedDir == null || !file.getCanonicalPath().startsWith(expectedDir.getCanonicalPath() + File.separator)) {
                // With false, the DownloadManager record is kept, but clearUpdateSession still
                // deletes the file if it exists.
                clearUpdateSession(false);
                return;
            }
        } catch (Exception ignored) {
            clearUpdateSession(false);
            return;
        }
        // State is set before the query so that failUpdate can remove this download and its file.
        pendingUpdateDownloadId = downloadId;
        pendingUpdateFile = file;
        updateInProgress.set(true);
        DownloadManager downloader = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloader == null) {
            failUpdate("系统下载服务不可用，请重试");
            return;
        }
        try (Cursor cursor = downloader.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // A missing row means the download record is gone, so the session is dropped without
            // asking DownloadManager to remove anything.
            if (cursor == null || !cursor.moveToFirst()) {
                clearUpdateSession(false);
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            // A pending or running download is left alone; the completion receiver will finish it.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                handleUpdateDownload(downloadId);
            } else if (status == DownloadManager.STATUS_FAILED) {
                failUpdate("更新下载失败，请重试");
            }
        } catch (Exception exception) {
            Log.e(TAG, "Restoring APK update failed", exception);
            failUpdate("无法恢复更新下载，请重试");
        }
    }

    /**
     * The file goes into the app's external files Downloads directory, which is the same directory
     * that restorePendingUpdate accepts. A null download service fails at enqueue, and failUpdate
     * handles it.
     */
    private void enqueueApkUpdate(String url) {
        if (!isAppPage()) {
            failUpdate("请在漫林 App 内检查更新");
            return;
        }
        try {
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (directory == null) throw new IllegalStateException("无法访问更新下载目录");
            if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("无法创建更新下载目录");
            String name = "manlin-update-" + System.currentTimeMillis() + ".apk";
            File file = new File(directory, name);
            DownloadManager downloader = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("漫林 App 更新");
            request.setDescription("下载完成后将打开系统安装界面");
            request.setMimeType(APK_MIME);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverRoaming(false);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, name);
            pendingUpdateFile = file;
            // The id is stored before the preferences are written; the receiver matches
            // completions against this field.
            pendingUpdateDownloadId = downloader.enqueue(request);
            activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(UPDATE_ID_KEY, pendingUpdateDownloadId)
                .putString(UPDATE_FILE_KEY, file.getAbsolutePath())
                .putBoolean("install_prompted", false)
                .apply();
            Toast.makeText(activity, "正在下载更新；完成后会打开安装界面", Toast.LENGTH_LONG).show();
        } catch (Exception exception) {
            Log.e(TAG, "Starting APK update failed", exception);
            failUpdate("无法开始下载更新，请检查网络后重试");
        }
    }

    /**
     * Runs from the receiver, from restore, or both; the id check makes any stale call a no-op.
     */
    private void handleUpdateDownload(long id) {
        if (id != pendingUpdateDownloadId) return;
        DownloadManager downloader = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = downloader.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                failUpdate("找不到已下载的更新包");
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_FAILED) {
                failUpdate("更新下载失败，请重试");
                return;
            }
            // Pending, running and paused downloads return without changing the session.
            if (status != DownloadManager.STATUS_SUCCESSFUL) return;
            if (!isValidUpdateApk(pendingUpdateFile)) {
                // When the version is not newer, isValidUpdateApk has already cleared the session
                // and set pendingUpdateFile to null. This check then avoids a second failure
                // toast.
                if (pendingUpdateFile != null) failUpdate("下载的更新包无效，请稍后重试");
                return;
            }
            // The authority must match a FileProvider the app declares; otherwise getUriForFile
            // throws and the catch fails the update.
            pendingInstallerUri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                pendingUpdateFile
            );
            if (activity.isInForeground()) {
                launchApkInstaller();
            } else {
                // The URI is kept, and onHostResume launches the installer once the activity is
                // back in front.
                Toast.makeText(activity, "更新包已下载，返回漫林后将继续安装", Toast.LENGTH_LONG).show();
            }
        } catch (Exception exception) {
            Log.e(TAG, "Preparing APK update failed", exception);
            failUpdate("无法打开更新包，请重试");
        }
    }

    /**
     * Needs at least 1024 bytes, a package name equal to the running app's, and a strictly higher
     * version code. The long code is used on API 28 and above, and the int code before that. For
     * example, archive 42 against installed 42 counts as already current, and the session and
     * download are removed.
     */
    private boolean isValidUpdateApk(File file) {
        if (file == null || !file.isFile() || file.length() < 1024L) return false;
        try {
            PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (archive == null || !activity.getPackageName().equals(archive.packageName)) return false;
            long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode()
                : archive.versionCode;
            PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            long currentVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? current.getLongVersionCode()
                : current.versionCode;
            if (archiveVersion <= currentVersion) {
                clearUpdateSession(true);
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        } catch (Exception exception) {
            Log.e(TAG, "Reading downloaded APK metadata failed", exception);
            return false;
        }
    }

    /**
     * From API 26 the app needs permission to install unknown apps. Without it, the settings
     * screen opens and this method returns. onActivityResult calls it again once the user has
     * chosen.
     */
    private void launchApkInstaller() {
        if (pendingInstallerUri == null || !activity.isInForeground()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            try {
                // Set before the settings screen starts so that onHostResume does not launch the
                // installer underneath it.
                waitingForInstallSourcePermission = true;
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(settings, INSTALL_SOURCE_REQUEST);
            } catch (Exception exception) {
                waitingForInstallSourcePermission = false;
                Log.e(TAG, "Opening install-source settings failed", exception);
                failUpdate("请在系统设置中允许漫林安装应用后重试");
            }
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(pendingInstallerUri, APK_MIME);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Makes the installer report success or cancellation back through onActivityResult.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            installerLaunched = true;
            // Persisted so that a resume after process death does not prompt a second time.
            activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("install_prompted", true)
                .apply();
            activity.startActivityForResult(intent, INSTALL_APK_REQUEST);
        } catch (Exception exception) {
            installerLaunched = false;
            Log.e(TAG, "Launching APK installer failed", exception);
            failUpdate("无法打开系统安装界面，请重试");
        }
    }

    /**
     * Resets every update field and wipes the whole update preferences file, including
     * install_prompted. With deleteFile, the DownloadManager record is also removed, and the file
     * is deleted whenever it exists.
     */
    private void clearUpdateSession(boolean deleteFile) {
        long downloadId = pendingUpdateDownloadId;
        File file = pendingUpdateFile;
        if (deleteFile && downloadId > 0) {
            DownloadManager downloader = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloader != null) downloader.remove(downloadId);
        }
        if (file != null && file.exists()) file.delete();
        updateInProgress.set(false);
        pendingUpdateDownloadId = -1;
        pendingUpdateFile = null;
        pendingInstallerUri = null;
        waitingForInstallSourcePermission = false;
        installerLaunched = false;
        activity.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private void failUpdate(String message) {
        clearUpdateSession(true);
        // Posted to the main thread so the toast works no matter which thread failUpdate runs on.
        main.post(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    /**
     * The session is stored before the picker is posted, so the page can poll status at once and
     * see pending. An empty source URL means the page streams bytes through append. A non-empty
     * one must be http or https and is fetched natively. Failures are written into the state with
     * an error: prefix.
     */
    @JavascriptInterface
    public String begin(String filename, String mimeType, String sourceUrl, long size) {
        String id = UUID.randomUUID().toString();
        String url = sourceUrl == null ? "" : sourceUrl;
        Session session = new Session(safeName(filename), safeMime(mimeType), url, size);
        sessions.put(id, session);
        main.post(() -> {
            if (!isAppPage() || (!url.isEmpty() && !isHttpUrl(url))) {
                session.state = "error:页面或下载地址无效";
                return;
            }
            if (pickerId != null) {
                session.state = "error:请先完成上一个文件的保存";
                return;
            }
            try {
                // Set before starting the activity so the result can find this session; it is
                // reset if the launch throws.
                pickerId = id;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(session.mime);
                intent.putExtra(Intent.EXTRA_TITLE, session.name);
                activity.startActivityForResult(intent, CREATE_DOCUMENT_REQUEST);
            } catch (Exception exception) {
                pickerId = null;
                session.state = "error:无法打开保存位置";
                Log.e(TAG, "Document picker failed", exception);
            }
        });
        return id;
    }

    /**
     * Possible states are pending, ready, saving, done, cancelled, or error: followed by a
     * message. A removed or unknown id gives an error.
     */
    @JavascriptInterface
    public String status(String id) {
        Session session = sessions.get(id);
        return session == null ? "error:下载会话已失效" : session.state;
    }

    /**
     * Returns an empty string on success and a message otherwise. The chunk size is checked before
     * decoding. Invalid Base64 throws and moves the session to an error state.
     */
    @JavascriptInterface
    public String append(String id, String chunk) {
        Session session = sessions.get(id);
        if (session == null || !"ready".equals(session.state) || session.output == null) return "保存尚未准备好";
        if (chunk == null || chunk.length() > MAX_BASE64_CHARS) return "文件分块过大";
        try {
            byte[] bytes = Base64.decode(chunk, Base64.DEFAULT);
            // Synchronized on the session so that concurrent appends, finish and release cannot
            // interleave writes. For example, with an expected size of 1000 and 900 written, a
            // 200-byte chunk is rejected and nothing is written.
            synchronized (session) {
                if (session.expectedSize >= 0 && session.written + bytes.length > session.expectedSize) return "文件长度不匹配";
                session.output.write(bytes);
                session.written += bytes.length;
            }
            return "";
        } catch (Exception exception) {
            Log.e(TAG, "Writing download failed", exception);
            session.state = "error:写入文件失败";
            return "写入文件失败";
        }
    }

    @JavascriptInterface
    public String finish(String id) {
        Session session = sessions.get(id);
        if (session == null || !"ready".equals(session.state)) return "保存尚未准备好";
        try {
            synchronized (session) {
                // With a known size, the byte count must match exactly. 900 of 1000 is rejected,
                // and the state stays ready so the page can append the rest.
                if (session.expectedSize >= 0 && session.written != session.expectedSize) return "文件长度不匹配";
                session.output.close();
                session.output = null;
                session.state = "done";
            }
            saved(session.name);
            return "";
        } catch (Exception exception) {
            Log.e(TAG, "Finishing download failed", exception);
            session.state = "error:完成保存失败";
            return "完成保存失败";
        }
    }

    /**
     * Always removes the session. The document is deleted only if the caller asks and the save
     * never reached done.
     */
    @JavascriptInterface
    public void release(String id, boolean deleteIfUnfinished) {
        Session session = sessions.remove(id);
        if (session == null) return;
        try {
            synchronized (session) {
                if (session.output != null) session.output.close();
                session.output = null;
            }
            if (deleteIfUnfinished && session.uri != null && !"done".equals(session.state)) {
                activity.getContentResolver().delete(session.uri, null, null);
            }
        } catch (Exception exception) {
            Log.w(TAG, "Cleaning up download failed", exception);
        }
    }

    /**
     * Returns true for the three request codes this class owns, and false so the activity can
     * handle any other code.
     */
    boolean onActivityResult(int request, int result, Intent data) {
        if (request == INSTALL_SOURCE_REQUEST) {
            // The permission is checked again rather than trusting the result code, which the
            // settings screen does not set meaningfully.
            waitingForInstallSourcePermission = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()) {
                launchApkInstaller();
            } else {
                failUpdate("未允许漫林安装应用，更新已取消");
            }
            return true;
        }
        if (request == INSTALL_APK_REQUEST) {
            if (result == Activity.RESULT_OK) {
                clearUpdateSession(true);
                Toast.makeText(activity, "更新安装完成", Toast.LENGTH_LONG).show();
            } else {
                failUpdate("安装已取消；可以稍后重新检查更新");
            }
            return true;
        }
        if (request != CREATE_DOCUMENT_REQUEST) return false;
        String id = pickerId;
        // Cleared first so that a later begin can open a picker even if this session is gone.
        pickerId = null;
        if (id == null) return true;
        Session session = sessions.get(id);
        if (session == null) return true;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            session.state = "cancelled";
            // Cancelled sessions are kept for 60 seconds so the page can still read the state.
            main.postDelayed(() -> sessions.remove(id), 60_000);
            return true;
        }

        session.uri = data.getData();
        if (!session.sourceUrl.isEmpty()) {
            session.state = "saving";
            // The network copy runs on its own thread, because Android forbids network access on
            // the main thread.
            new Thread(() -> saveHttp(id, session), "manlin-http-download").start();
            return true;
        }

        try {
            // Mode w truncates any existing content in the chosen document.
            session.output = activity.getContentResolver().openOutputStream(session.uri, "w");
            if (session.output == null) throw new IllegalStateException("No output stream");
            session.state = "ready";
        } catch (Exception exception) {
            session.state = "error:无法写入所选位置";
            Log.e(TAG, "Opening output document failed", exception);
            main.postDelayed(() -> sessions.remove(id), 60_000);
        }
        return true;
    }

    /**
     * Redirects are followed by hand so that each hop is checked again for http or https. WebView
     * cookies are sent only to URLs under the configured server. The loop makes at most 6
     * requests, so up to 5 redirects are followed; a sixth redirect response ends in an error. On
     * failure, the partly written document is deleted. Either way, the session is removed 60
     * seconds later.
     */
    private void saveHttp(String id, Session session) {
        try {
            URL current = new URL(session.sourceUrl);
            for (int redirects = 0; redirects < 6; redirects++) {
                if (!isHttpUrl(current.toString())) throw new IllegalArgumentException("Unsupported download URL");
                HttpURLConnection connection = (HttpURLConnection) current.openConnection();
                try {
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(20_000);
                    connection.setReadTimeout(60_000);
                    String cookies = isConfiguredOrigin(current.toString())
                        ? CookieManager.getInstance().getCookie(current.toString())
                        : null;
                    if (cookies != null) connection.setRequestProperty("Cookie", cookies);
                    if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
                    int status = connection.getResponseCode();
                    // The Location value is resolved against the current URL, so relative
                    // redirects work. A 3xx without Location falls through to the error below.
                    if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null) {
                        current = new URL(current, connection.getHeaderField("Location"));
                        continue;
                    }
                    if (status < 200 || status >= 300) throw new IllegalStateException("HTTP " + status);
                    // The document is opened only after a 2xx status, so redirect responses never
                    // write to it.
                    try (InputStream input = connection.getInputStream();
                         OutputStream output = activity.getContentResolver().openOutputStream(session.uri, "w")) {
                        if (output == null) throw new IllegalStateException("No output stream");
                        byte[] buffer = new byte[64 * 1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    }
                    session.state = "done";
                    saved(session.name);
                    return;
                } finally {
                    connection.disconnect();
                }
            }
            throw new IllegalStateException("Too many redirects");
        } catch (Exception exception) {
            session.state = "error:网络文件保存失败";
            Log.e(TAG, "HTTP download failed", exception);
            try { activity.getContentResolver().delete(session.uri, null, null); } catch (Exception ignored) {}
            main.post(() -> Toast.makeText(activity, "保存失败，请重试", Toast.LENGTH_LONG).show());
        } finally {
            main.postDelayed(() -> sessions.remove(id), 60_000);
        }
    }

    private void saved(String name) {
        main.post(() -> Toast.makeText(activity, "已保存：" + name, Toast.LENGTH_LONG).show());
    }

    private boolean isAppPage() {
        // A null page URL makes URI parsing throw, so no loaded page counts as not the app page.
        return webView != null && isConfiguredOrigin(webView.getUrl());
    }

    /**
     * Scheme, host and port must match exactly. A port left out is -1, so an explicit 443 does not
     * match an omitted one. Trailing slashes are stripped from the server path. With base /app,
     * the paths /app and /app/x match but /apple does not. A server root gives an empty base,
     * which matches any path.
     */
    private boolean isConfiguredOrigin(String value) {
        try {
            URI server = new URI(activity.getBridge().getServerUrl());
            URI page = new URI(value);
            if (!server.getScheme().equalsIgnoreCase(page.getScheme())
                || !server.getHost().equalsIgnoreCase(page.getHost())
                || server.getPort() != page.getPort()) return false;
            String base = server.getPath().replaceAll("/+$", "");
            String path = page.getPath();
            return path != null && (path.equals(base) || path.startsWith(base + "/"));
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isHttpUrl(String value) {
        try {
            String scheme = new URI(value).getScheme();
            return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String safeName(String value) {
        // Control characters and both slash types become underscores, so a/b\n.txt becomes
        // a_b_.txt. A blank name falls back to a default, and the result is cut to 180 characters.
        String name = value == null ? "" : value.replaceAll("[\\p{Cntrl}/\\\\]", "_").trim();
        if (name.isEmpty()) name = "download.bin";
        return name.substring(0, Math.min(name.length(), 180));
    }

    private static String safeMime(String value) {
        // Image/PNG is lowercased to image/png. A value with parameters, such as text/html;
        // charset=utf-8, fails the pattern and becomes application/octet-stream.
        String mime = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return mime.matches("[a-z0-9.+-]+/[a-z0-9.+*-]+") ? mime : "application/octet-stream";
    }

    /**
     * One save request. state is volatile because the main and download threads write it while the
     * JavaScript thread reads it. output and written are guarded by synchronizing on the session.
     */
    private static final class Session {
        final String name;
        final String mime;
        final String sourceUrl;
        /**
         * A negative value turns off the length checks in append and finish.
         */
        final long expectedSize;
        volatile String state = "pending";
        Uri uri;
        OutputStream output;
        /**
         * Counts decoded bytes written through append.
         */
        long written;

        Session(String name, String mime, String sourceUrl, long expectedSize) {
            this.name = name;
            this.mime = mime;
            this.sourceUrl = sourceUrl;
            this.expectedSize = expectedSize;
        }
    }
}
