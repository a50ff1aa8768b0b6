/*
 * Covers the two ways a model reaches micro_pl_lm.ptl in the app's files directory: copying a
 * document the user picks, and downloading from a URL served by a local HttpServer. Each way must
 * end in a load result or an error script for the page, and a failure must leave no partial file.
 */
package com.brabevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ModelImportTest extends AppTest {

    private HttpServer server;

    /**
     * Stops the per-test server with no delay so that its port and handler thread do not outlive
     * the test.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private File model() {
        return new File(activity.getFilesDir(), "micro_pl_lm.ptl");
    }

    private String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/micro_pl_lm.ptl";
    }

    /**
     * Runs the picker flow by hand. It checks that the bridge asks for ACTION_OPEN_DOCUMENT with
     * the pick request code, registers the stream as that content URI's data, and returns
     * RESULT_OK with the URI as if the user had chosen it.
     */
    private void pick(String name, InputStream content) {
        bridge.pickModelFile();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertEquals(MainActivity.REQUEST_CODE_PICK_MODEL, started.requestCode);
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/" + name);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, content);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickedFileIsCopiedAndLoaded() throws Exception {
        pick("1", new ByteArrayInputStream(modelBytes(table())));
        assertTrue(awaitScript("onModelLoadedResult(").contains("(true, '" + model().getPath() + "', 0.1);"));
        assertTrue(bridge.isLocalModelLoaded());

        RecordingWebView.scripts.clear();
        // Twelve zero bytes are 3 floats, which is not a square table, so the copy is rejected as
        // an invalid format.
        pick("2", new ByteArrayInputStream(new byte[12]));
        assertTrue(awaitScript("onModelLoadedResult(").contains("(false, 'Nieprawidłowy format pliku', 0);"));

        RecordingWebView.scripts.clear();
        AtomicBoolean closed = new AtomicBoolean();
        // A stream that fails on its first read must still be closed and its message reported, and
        // no file may be left at the model path.
        pick("3", new InputStream() {
            public int read() throws IOException { throw new IOException("Brak miejsca"); }
            public void close() { closed.set(true); }
        });
        assertTrue(awaitScript("onModelLoadedResult(").contains("(false, 'Brak miejsca', 0);"));
        assertTrue(closed.get());
        assertFalse(model().exists());
    }

    @Test
    public void backgroundDownloadSavesAndLoadsModel() throws Exception {
        byte[] bytes = modelBytes(table());
        String url = serve(exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream body = exchange.getResponseBody()) { body.write(bytes); }
        });
        bridge.startModelDownload(url);
        // The second call arrives while the first download is running, so it only shows a toast.
        bridge.startModelDownload(url);
        assertEquals("Pobieranie modelu już trwa w tle...", ShadowToast.getTextOfLatestToast());
        awaitScript("window.onModelDownloadComplete(0.1);");
        assertTrue(awaitScript("onModelLoadedResult(").contains("(true, '" + model().getPath() + "', 0.1);"));
        assertEquals(bytes.length, model().length());
    }

    @Test
    public void httpErrorLeavesNoFile() throws Exception {
        // With -1 the 404 is sent with no body, and the failed download must leave no file and
        // clear the downloading flag.
        bridge.startModelDownload(serve(exchange -> exchange.sendResponseHeaders(404, -1)));
        awaitScript("window.onModelDownloadError('Błąd serwera HTTP 404');");
        assertFalse(model().exists());
        assertFalse(bridge.isModelDownloading());
    }

    @Test
    public void cancelledDownloadLeavesNoTemporaryFile() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        bridge.startModelDownload(serve(exchange -> slowBody(exchange, cancelled)));
        // The start script carries the 200000 bytes the server declared. The latch is released
        // only after the cancel, so the server cannot finish first.
        awaitScript("onModelDownloadStart(200000)");
        bridge.cancelModelDownload();
        cancelled.countDown();
        awaitScript("window.onModelDownloadCancelled();");
        assertFalse(new File(activity.getFilesDir(), "micro_pl_lm.ptl.download").exists());
        assertFalse(model().exists());
    }

    private static void slowBody(HttpExchange exchange, CountDownLatch cancelled) throws IOException {
        // Declares 200000 bytes but sends only 1000, then waits on the latch for up to 10 seconds
        // before sending the rest.
        exchange.sendResponseHeaders(200, 200000);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(new byte[1000]);
            body.flush();
            cancelled.await(10, TimeUnit.SECONDS);
            body.write(new byte[199000]);
        } catch (InterruptedException | IOException ignored) {
            // The app closes the connection once it cancels.
        }
    }

    @Test
    public void downloadModelEnqueuesRequest() {
        // This only enqueues the download with the system DownloadManager, whose shadow records
        // the request so that its title can be read back.
        bridge.downloadModel("http://127.0.0.1/micro_pl_lm.ptl", "micro_pl_lm.ptl");
        idle();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("BrabeVio: micro_pl_lm.ptl", shadowOf(shadowOf(manager).getRequest(0)).getTitle());
    }
}
