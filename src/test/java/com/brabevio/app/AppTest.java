package com.brabevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the app does, and records every script that Java sends to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    MainActivity activity;
    WebView webView;
    MainActivity.AndroidBridge bridge;
    SentencePieceTokenizer tokenizer;

    @Before
    public void startApp() throws Exception {
        RecordingWebView.scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        tokenizer = new SentencePieceTokenizer(activity);
    }

    /** Runs what background threads posted to the main thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until Java has sent the page a script containing part. */
    String awaitScript(String part) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            for (String script : RecordingWebView.scripts) {
                if (script.contains(part)) return script;
            }
        }
        throw new AssertionError("No script with " + part + " in " + RecordingWebView.scripts);
    }

    List<String> scriptsStartingWith(String prefix) {
        List<String> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            if (script.startsWith(prefix)) found.add(script);
        }
        return found;
    }

    /** The id of a piece of the shipped vocabulary, given as the text that encodes to it alone. */
    int id(String text) {
        return tokenizer.encode(text).get(0);
    }

    /** An empty logit table of the stand-in model, one row per vocabulary piece. */
    float[][] table() {
        int size = tokenizer.getVocabSize();
        return new float[size][size];
    }

    /** A table as the stand-in model file holds it: raw little-endian float32, row after row. */
    static byte[] modelBytes(float[][] table) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * table.length * table[0].length).order(ByteOrder.LITTLE_ENDIAN);
        for (float[] row : table) for (float v : row) buffer.putFloat(v);
        return buffer.array();
    }

    static File writeModel(File file, float[][] table) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(modelBytes(table));
        }
        return file;
    }
}
