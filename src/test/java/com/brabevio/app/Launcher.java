/*
 * Starts MainActivity once under Robolectric and prints the URL the WebView last loaded and the
 * JSON that checkLocalModel returns, so it is a run by hand with no assertion.
 */
package com.brabevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts BrabeVio with Robolectric as its Android host: mvn -q test -Dtest=Launcher */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The bridge is the object that the activity registered with the WebView under the name
        // AndroidBridge.
        MainActivity.AndroidBridge bridge = (MainActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        System.out.println("BrabeVio: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("checkLocalModel: " + bridge.checkLocalModel());
    }
}
