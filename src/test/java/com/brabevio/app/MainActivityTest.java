/*
 * Checks MainActivity's JavaScript bridge end to end: loading model files, streaming generation,
 * and reporting load, delete and error results to the page. The tests read the scripts that Java
 * sent through RecordingWebView. Asynchronous calls are awaited with awaitScript, which idles the
 * main looper until a matching script appears.
 */
package com.brabevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startsPageWithBridgeAndEngine() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(bridge.loadLocalModel(writeModel(new File(activity.getFilesDir(), "m.ptl"), table()).getPath()));
    }

    @Test
    public void generateLocalStreamsTokensUntilEndToken() throws Exception {
        // The chain nie to się, się to to, and to to the end id makes the greedy run stop after
        // two tokens, well before the limit of 10.
        float[][] logits = table();
        logits[id("nie")][id("się")] = 1;
        logits[id("się")][id("to")] = 1;
        logits[id("to")][tokenizer.getEosId()] = 1;
        assertTrue(bridge.loadLocalModel(writeModel(new File(activity.getFilesDir(), "m.ptl"), logits).getPath()));

        bridge.generateLocal("nie", 10, 0f, 40, 1f);

        assertTrue(awaitScript("onLocalComplete(").startsWith("onLocalComplete('się to', "));
        // Each streamed token keeps the leading space its piece decodes to, while the completed
        // text begins at się.
        assertEquals(Arrays.asList("onLocalToken(' się')", "onLocalToken(' to')"), scriptsStartingWith("onLocalToken("));
    }

    @Test
    public void generateLocalWithoutModelAnswersError() throws Exception {
        bridge.generateLocal("nie", 10, 0f, 40, 1.1f);
        // No model has been loaded in this test, so generation must answer through onLocalError
        // instead of streaming tokens.
        assertEquals("onLocalError('Model lokalny nie jest załadowany')", awaitScript("onLocalError("));
    }

    @Test
    public void loadLocalModelAsyncReportsResult() throws Exception {
        File model = writeModel(new File(activity.getFilesDir(), "m.ptl"), table());
        bridge.loadLocalModelAsync(model.getPath());
        assertTrue(awaitScript("onModelLoadedResult(").contains("onModelLoadedResult(true, '" + model.getPath() + "', 0.1);"));
        assertTrue(bridge.isLocalModelLoaded());

        RecordingWebView.scripts.clear();
        // A 12-byte file is not a V x V float table, so the asynchronous load reports false with
        // the message Błąd pliku.
        bridge.loadLocalModelAsync(writeModel(new File(activity.getFilesDir(), "bad.ptl"), new float[1][3]).getPath());
        assertTrue(awaitScript("onModelLoadedResult(").contains("onModelLoadedResult(false, 'Błąd pliku', 0);"));
    }

    @Test
    public void checkLocalModelFindsModelOverOneMiB() throws Exception {
        File model = new File(activity.getFilesDir(), "micro_pl_lm.ptl");
        // Exactly 1 MiB (1048576 bytes) is not enough. Further down, 3 x 1024 x 1024 / 2 = 1572864
        // bytes is 1.5 MiB and is reported with size_mb 1.5.
        try (RandomAccessFile out = new RandomAccessFile(model, "rw")) { out.setLength(1024 * 1024); }
        assertEquals("{\"found\":false}", bridge.checkLocalModel());
        try (RandomAccessFile out = new RandomAccessFile(model, "rw")) { out.setLength(3 * 1024 * 1024 / 2); }
        assertEquals("{\"found\":true,\"path\":\"" + model.getPath() + "\",\"size_mb\":1.5}", bridge.checkLocalModel());
    }

    @Test
    public void deleteLocalModelUnloadsAndDeletes() throws Exception {
        File model = writeModel(new File(activity.getFilesDir(), "micro_pl_lm.ptl"), table());
        assertTrue(bridge.loadLocalModel(model.getPath()));

        assertTrue(bridge.deleteLocalModel());

        assertFalse(model.exists());
        assertFalse(bridge.isLocalModelLoaded());
        assertEquals("if(window.onModelDeleted) window.onModelDeleted();", awaitScript("onModelDeleted"));
    }
}
