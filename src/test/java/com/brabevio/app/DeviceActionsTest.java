/*
 * Drives the bridge's device helpers and the activity's WebView client and back handling, then
 * checks what Robolectric's shadows record: the clipboard, the latest toast, started intents,
 * goBack calls and finishing. Each bridge call is followed by idle() so that work posted to the
 * main looper has run before anything is checked.
 */
package com.brabevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceActionsTest extends AppTest {

    @Test
    public void copyToClipboardAndShowToast() {
        bridge.copyToClipboard("Dzień dobry");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is read back as its first item's text, so the Polish characters must pass
        // through unchanged.
        assertEquals("Dzień dobry", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        bridge.showToast("Podaj adres URL modelu");
        idle();
        assertEquals("Podaj adres URL modelu", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openExternalUrlStartsView() {
        bridge.openExternalUrl("https://example.org/model");
        idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/model", started.getDataString());
    }

    @Test
    public void webViewKeepsAppPagesAndOpensOtherLinksOutside() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other link returns true, meaning the app handles it, and an ACTION_VIEW intent with
        // the same URL is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/", started.getDataString());
    }

    @Test
    public void backGoesBackInPageThenFinishes() {
        // With history available, back must call goBack exactly once and leave the activity
        // running; without history, the same call finishes it.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceIpIsIpv4() {
        // The result must be a dotted IPv4 form: four groups of one to three digits joined by
        // dots.
        assertTrue(bridge.getDeviceIp().matches("\\d{1,3}(\\.\\d{1,3}){3}"));
    }
}
