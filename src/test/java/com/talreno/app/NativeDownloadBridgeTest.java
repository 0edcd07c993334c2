/*
 * Tests of NativeDownloadBridge's save sessions. begin opens an ACTION_CREATE_DOCUMENT picker and
 * returns a session id. After the pick, the bytes either come from the page as Base64 chunks
 * through append and finish, or, when a URL is given, are fetched by the bridge in the background.
 * status reports ready, saving, done, cancelled or an error: message. release ends the session and
 * deletes the document if it is unfinished. A pick is simulated by returning a file: URI from a
 * TemporaryFolder as the picker's result.
 */
package com.talreno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NativeDownloadBridgeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;
    private WebView webView;
    private NativeDownloadBridge bridge;

    @Before
    public void start() {
        activity = AppTestSupport.startMainActivity().get();
        webView = activity.getBridge().getWebView();
        // The same object the page calls, so its state is shared with what the tests drive through
        // the WebView.
        bridge = (NativeDownloadBridge) shadowOf(webView).getJavascriptInterface("NativeDownloadBridge");
    }

    @Test
    public void pushedBytesAreWrittenIntoThePickedDocument() throws Exception {
        // Arguments are name, MIME type, URL and expected length. An empty URL means the page
        // pushes the bytes, and 5 bytes are expected. The slash in the name becomes an underscore
        // and the type is lower-cased.
        String id = bridge.begin("a/b.txt", "Text/Plain", "", 5);
        Intent picker = openedPicker();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("a_b.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("text/plain", picker.getType());

        File document = pick(picker);
        assertEquals("ready", bridge.status(id));
        // append returns an empty string on success and a message otherwise.
        assertEquals("", bridge.append(id, Base64.encodeToString("hel".getBytes(), Base64.NO_WRAP)));
        assertEquals("", bridge.append(id, Base64.encodeToString("lo".getBytes(), Base64.NO_WRAP)));
        // finish checks the total against the declared length: 3 + 2 = 5, so it succeeds.
        assertEquals("", bridge.finish(id));
        assertEquals("done", bridge.status(id));
        assertEquals("hello", new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));

        // A finished document is kept even with true. Afterwards the id is unknown, so status
        // gives the expired-session error.
        bridge.release(id, true);
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
        assertEquals("error:下载会话已失效", bridge.status(id));
    }

    @Test
    public void urlIsFetchedThroughARelativeRedirect() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/start", exchange -> {
            // A relative Location: resolved against /start it becomes /files/data.bin.
            exchange.getResponseHeaders().add("Location", "files/data.bin");
            // -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/files/data.bin", exchange -> {
            byte[] body = "payload".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

            // With a URL the length is -1, and the bridge fetches the bytes itself after the pick.
            String id = bridge.begin("data.bin", "application/octet-stream", base + "/start", -1);
            File document = pick(openedPicker());
            assertEquals("done", awaitEnd(id));
            assertEquals("payload", new String(Files.readAllBytes(document.toPath()), StandardCharsets.UTF_8));

            String failed = bridge.begin("missing.bin", "", base + "/missing", -1);
            Uri missing = Uri.fromFile(pick(openedPicker()));
            assertEquals("error:网络文件保存失败", awaitEnd(failed));
            // On a 404 the session ends in an error and the document already created by the pick
            // is deleted.
            assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(missing));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void linkDownloadOnAnAppPageStartsTheUrlFlow() {
        // A link download on a page under the server URL opens the same picker: the title comes
        // from the Content-Disposition filename and the type from the MIME type.
        shadowOf(webView).getDownloadListener().onDownloadStart(
                "https://app-host.example/files/report.pdf", "ua", "attachment; filename=\"report.pdf\"",
                "application/pdf", 1234);
        Intent picker = openedPicker();
        assertEquals("report.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/pdf", picker.getType());
    }

    @Test
    public void refusals() throws Exception {
        // A second begin while the picker is open.
        String first = bridge.begin("one.txt", "text/plain", "", 4);
        String second = bridge.begin("two.txt", "text/plain", "", 4);
        // The refusal of the second session is only visible after queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error:请先完成上一个文件的保存", bridge.status(second));

        // An overlong chunk, and a length mismatch at finish that leaves the stream open.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        receivePick(picker, Uri.fromFile(folder.newFile()));
        // The chunk is 512 × 1024 + 1 = 524289 characters, one over the limit, and it is refused
        // before decoding.
        assertEquals("文件分块过大", bridge.append(first, new String(new char[512 * 1024 + 1]).replace('\0', 'A')));
        assertEquals("", bridge.append(first, Base64.encodeToString("abc".getBytes(), Base64.NO_WRAP)));
        assertEquals("文件长度不匹配", bridge.finish(first));
        // 3 + 2 = 5 would pass the declared 4, so this append is refused with the same message and
        // the session stays ready.
        assertEquals("文件长度不匹配", bridge.append(first, Base64.encodeToString("de".getBytes(), Base64.NO_WRAP)));
        assertEquals("ready", bridge.status(first));

        // A cancelled picker.
        String cancelled = bridge.begin("three.txt", "text/plain", "", 4);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", bridge.status(cancelled));
        // A cancelled session takes no data, even an empty chunk.
        assertEquals("保存尚未准备好", bridge.append(cancelled, ""));

        // An unfinished session's document is deleted on release.
        bridge.release(first, true);
        // The first session never finished, so release deletes its document: exactly one deletion.
        assertEquals(1, shadowOf(activity.getContentResolver()).getDeletedUris().size());

        // A page outside the server URL.
        webView.loadUrl("https://other.example/app");
        String outside = bridge.begin("four.txt", "text/plain", "", 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error:页面或下载地址无效", bridge.status(outside));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private Intent openedPicker() {
        // begin starts the picker through the main looper, so the looper is idled before the
        // picker intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private File pick(Intent picker) throws Exception {
        File document = folder.newFile();
        receivePick(picker, Uri.fromFile(document));
        return document;
    }

    private void receivePick(Intent picker, Uri document) {
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    }

    private String awaitEnd(String id) throws InterruptedException {
        // Polls for up to 10 s while the fetch reports saving, then returns whatever status it
        // ends on.
        long deadline = System.currentTimeMillis() + 10_000;
        while ("saving".equals(bridge.status(id)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        return bridge.status(id);
    }
}
