/*
 * Hosts a full-screen WebView that shows a bundled HTML page and gives the page a JavaScript
 * object, AndroidBridge, for native work: toasts, clipboard, opening links, finding, downloading,
 * importing, loading and deleting a local model file, and streaming text generation from
 * LocalModelEngine. Bridge calls come in off the UI thread, so each UI action is posted with
 * runOnUiThread. Results go back to the page through evaluateJavascript calls to optional window
 * hooks such as onModelDownloadProgress and onModelLoadedResult. The model's shared location is
 * micro_pl_lm.ptl in internal files storage: the downloader, both loaders, the file-picker import
 * and deleteLocalModel all write to it or read it. pickModelFile starts the system picker, and the
 * chosen file comes back through onActivityResult to importModelFromUri.
 */
package com.brabevio.app;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;

/**
 * Główna aktywność BrabeVio.
 * Ładuje interfejs wewnątrz natywnego WebView.
 * Udostępnia interfejs JS (AndroidBridge) do lokalnych operacji
 * na urządzeniu i wyboru plików z pamięci telefonu.
 */
public class MainActivity extends Activity {
    /**
     * The only content view. It is created in onCreate, and the bridge holds the same reference to
     * run its callbacks.
     */
    private WebView webView;
    /**
     * Stays null if the LocalModelEngine constructor throws in onCreate. The bridge methods that
     * use it test for null first.
     */
    private LocalModelEngine localEngine;

    /**
     * Ties the picker started in pickModelFile to the branch in onActivityResult that imports the
     * chosen file.
     */
    public static final int REQUEST_CODE_PICK_MODEL = 1001;

    /**
     * Jawny, statyczny most Javascript (@JavascriptInterface).
     * Pozwala komunikować kod JS z pamięcią telefonu i silnikiem AI.
     */
    public static class AndroidBridge {
        private final MainActivity activity;
        private final LocalModelEngine localEngine;
        private final WebView webView;

        /**
         * The bridge keeps the engine reference it gets here. If onCreate left the engine null,
         * every engine call on this bridge instance sees null.
         */
        public AndroidBridge(MainActivity activity, LocalModelEngine localEngine, WebView webView) {
            this.activity = activity;
            this.localEngine = localEngine;
            this.webView = webView;
        }

        @JavascriptInterface
        public void showToast(String message) {
            // Also used inside the bridge by pickModelFile and startModelDownload to report
            // problems.
            activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
        }

        @JavascriptInterface
        public void copyToClipboard(String text) {
            // If the clipboard service is null, nothing is copied and no toast appears.
            activity.runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("BrabeVio Output", text);
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(activity, "Skopiowano do schowka!", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Uruchamia systemowy natywny wybór plików Android (Storage Access Framework)
         * pozwalający wybrać plik modelu bezpośrednio z pamięci telefonu (np. Pobrane).
         */
        @JavascriptInterface
        public void pickModelFile() {
            try {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                activity.startActivityForResult(intent, REQUEST_CODE_PICK_MODEL);
            } catch (Exception e) {
                showToast("Błąd wyboru pliku: " + e.getMessage());
            }
        }

        /**
         * Checks three places in a fixed order: internal files, app external files, then public
         * Downloads. It returns JSON for the first match, or {"found":false}. The size uses
         * Locale.US so the decimal separator is a dot and the JSON number stays valid. For
         * example, a 2,621,440-byte file gives 2621440 / 1048576 = 2.5, written as "size_mb":2.5.
         */
        @JavascriptInterface
        public String checkLocalModel() {
            // 1. Sprawdź pamięć wewnętrzną prywatna aplikacji (Internal Storage Files)
            String filesPath = activity.getFilesDir() + "/micro_pl_lm.ptl";
            java.io.File fileInternal = new java.io.File(filesPath);
            // The test is strictly greater than 1,048,576 bytes. A file of exactly 1 MiB or less
            // counts as absent, so a tiny or partial file is passed over.
            if (fileInternal.exists() && fileInternal.length() > 1024 * 1024) {
                return "{\"found\":true,\"path\":\"" + filesPath + "\",\"size_mb\":" + String.format(java.util.Locale.US, "%.1f", fileInternal.length() / 1048576f) + "}";
            }
            // 2. Sprawdź pamięć zewnętrzną aplikacji (External Storage)
            String path = (activity.getExternalFilesDir(null) != null ? activity.getExternalFilesDir(null).getAbsolutePath() : "") + "/micro_pl_lm.ptl";
            // When getExternalFilesDir(null) returns null, the prefix is empty and this step
            // checks the path "/micro_pl_lm.ptl".
            java.io.File fileExt = new java.io.File(path);
            if (fileExt.exists() && fileExt.length() > 1024 * 1024) {
                return "{\"found\":true,\"path\":\"" + path + "\",\"size_mb\":" + String.format(java.util.Locale.US, "%.1f", fileExt.length() / 1048576f) + "}";
            }
            // 3. Sprawdź publiczny folder Pobrane (Downloads folder)
            String downloadPath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/micro_pl_lm.ptl";
            // Files saved by downloadModel land in public Downloads. This step finds them only if
            // the file is named micro_pl_lm.ptl.
            java.io.File fileDownload = new java.io.File(downloadPath);
            if (fileDownload.exists() && fileDownload.length() > 1024 * 1024) {
                return "{\"found\":true,\"path\":\"" + downloadPath + "\",\"size_mb\":" + String.format(java.util.Locale.US, "%.1f", fileDownload.length() / 1048576f) + "}";
            }
            
            return "{\"found\":false}";
        }

        /**
         * Guards against a second background download. The calling bridge thread sets it before
         * the worker starts. The worker clears it on success, cancel or error. It is volatile
         * because the JS bridge thread reads it while the worker writes it.
         */
        private volatile boolean isDownloading = false;
        /**
         * The download loop polls this once per buffer read. The worker resets it at start, so a
         * cancel sent before the worker runs is dropped.
         */
        private volatile boolean cancelDownloadRequested = false;

        /**
         * Sprawdza status aktywnego pobierania modelu w tle.
         */
        @JavascriptInterface
        public boolean isModelDownloading() {
            return isDownloading;
        }

        /**
         * Żąda anulowania trwającego pobierania.
         */
        @JavascriptInterface
        public void cancelModelDownload() {
            cancelDownloadRequested = true;
        }

        /**
         * Pobiera plik modelu bezpośrednio w tle (statyczny plik micro_pl_lm.ptl)
         * z raportowaniem postępu do UI i zapisem przez plik tymczasowy.
         */
        @JavascriptInterface
        public void startModelDownload(String fileUrl) {
            // A call made while a download is running only shows a toast and leaves that download
            // as it is.
            if (isDownloading) {
                showToast("Pobieranie modelu już trwa w tle...");
                return;
            }
            // Set before the thread starts, so isModelDownloading returns true as soon as this
            // call returns.
            isDownloading = true;

            new Thread(() -> {
                cancelDownloadRequested = false;

                // Bytes go into a separate .download file. The final model name is replaced only
                // after the whole stream is written and closed, so a partial download never sits
                // under the name the loaders look for.
                java.io.File tempFile = new java.io.File(activity.getFilesDir(), "micro_pl_lm.ptl.download");
                java.io.File finalFile = new java.io.File(activity.getFilesDir(), "micro_pl_lm.ptl");

                java.net.HttpURLConnection connection = null;
                java.io.InputStream input = null;
                java.io.FileOutputStream output = null;

                try {
                    // The first start hook passes 0 because the size is not yet known. It is sent
                    // again at the next step with the real Content-Length.
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "Rozpoczęto automatyczne pobieranie modelu BrabeVio...", Toast.LENGTH_SHORT).show();
                        webView.evaluateJavascript("if(window.onModelDownloadStart) window.onModelDownloadStart(0);", null);
                    });

                    java.net.URL url = new java.net.URL(fileUrl);
                    connection = (java.net.HttpURLConnection) url.openConnection();
                    // Connect timeout is 15 s. The read timeout of 30 s applies to each blocking
                    // read, not to the whole transfer.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestProperty("User-Agent", "BrabeVio-Android/1.1");
                    connection.connect();

                    // Any status outside 200–299 throws, and the catch block reports it. For
                    // example, a 404 reaches onModelDownloadError with the text "Błąd serwera HTTP
                    // 404".
                    int responseCode = connection.getResponseCode();
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new Exception("Błąd serwera HTTP " + responseCode);
                    }

                    // The value is -1 when the server sends no length. The progress step then
                    // reports -1 percent.
                    long totalBytes = connection.getContentLengthLong();
                    input = connection.getInputStream();
                    output = new java.io.FileOutputStream(tempFile);

                    activity.runOnUiThread(() -> {
                        webView.evaluateJavascript("if(window.onModelDownloadStart) window.onModelDownloadStart(" + totalBytes + ");", null);
                    });

                    // 64 KB chunks. The cancel flag is checked once per chunk.
                    byte[] buffer = new byte[65536]; // Bufor 64 KB
                    int bytesRead;
                    long downloadedBytes = 0;
                    long startTime = System.currentTimeMillis();
                    // Starting at 0 makes now - lastUpdate at least 200 on the first chunk, so the
                    // page gets a progress update at once.
                    long lastUpdate = 0;

                    while ((bytesRead = input.read(buffer)) != -1) {
                        // The chunk just read is dropped. The temp file is deleted and any
                        // existing final model file is left alone. The return still runs the
                        // finally block, which disconnects.
                        if (cancelDownloadRequested) {
                            // Anulowanie
                            try { output.close(); } catch (Exception ignored) {}
                            try { input.close(); } catch (Exception ignored) {}
                            tempFile.delete();
                            isDownloading = false;
                            activity.runOnUiThread(() -> {
                                Toast.makeText(activity, "Pobieranie anulowane", Toast.LENGTH_SHORT).show();
                                webView.evaluateJavascript("if(window.onModelDownloadCancelled) window.onModelDownloadCancelled();", null);
                            });
                            return;
                        }

                        output.write(buffer, 0, bytesRead);
                        downloadedBytes += bytesRead;

                        // Ograniczenie odświeżania UI WebView do maks 5 razy na sekundę (co 200ms)
                        long now = System.currentTimeMillis();
                        // Updates run at most once per 200 ms. A final update is forced when the
                        // last byte of a known length arrives, so the page sees 100 even if it
                        // falls inside the 200 ms window.
                        if (now - lastUpdate >= 200 || (totalBytes > 0 && downloadedBytes == totalBytes)) {
                            // The math uses long so downloadedBytes * 100 cannot overflow int. For
                            // example, 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                            // 10,000,000 = 25. An unknown length gives -1.
                            int progressPercent = (totalBytes > 0) ? (int) ((downloadedBytes * 100) / totalBytes) : -1;
                            // The lambda needs an effectively final copy, because downloadedBytes
                            // keeps changing in the loop.
                            final long downloadedCopy = downloadedBytes;
                            
                            // Wyliczanie prędkości pobierania w MB/s
                            long elapsedMs = now - startTime;
                            float mbDownloaded = downloadedBytes / 1024f / 1024f;
                            // Math.max(1, …) avoids dividing by zero when the first chunk lands in
                            // the same millisecond as startTime. For example, 5 MiB after 2000 ms
                            // gives 5 / 2.0 = 2.50 MB/s. The speed is an average since the start,
                            // not the current rate.
                            float elapsedSec = Math.max(1, elapsedMs) / 1000.0f;
                            float speedMbPerSec = mbDownloaded / elapsedSec;

                            activity.runOnUiThread(() -> {
                                webView.evaluateJavascript(
                                    String.format(java.util.Locale.US, 
                                        "if(window.onModelDownloadProgress) window.onModelDownloadProgress(%d, %d, %d, %.2f);", 
                                        progressPercent, downloadedCopy, totalBytes, speedMbPerSec), 
                                    null
                                );
                            });
                            lastUpdate = now;
                        }
                    }

                    // The stream is flushed and closed before the rename so all bytes are in the
                    // file. Setting the streams to null stops the catch block from closing them a
                    // second time.
                    output.flush();
                    output.close();
                    output = null;

                    input.close();
                    input = null;

                    // Zamiana pliku tymczasowego na docelowy model finalny
                    if (finalFile.exists()) {
                        // The old model is removed before the rename. From here until the rename
                        // succeeds, no file exists under the final name.
                        finalFile.delete();
                    }
                    // A failed rename throws into the catch block, which deletes the temp file.
                    // The old model is already gone at that point.
                    boolean renamed = tempFile.renameTo(finalFile);
                    if (!renamed) {
                        throw new Exception("Nie udało się zapisać pobranego pliku w pamięci telefonu");
                    }

                    // Cleared before loading starts, so a new download may begin while this model
                    // is still loading.
                    isDownloading = false;

                    // Automatycznie załaduj model po pobraniu
                    float finalSizeMb = finalFile.length() / 1048576.0f;
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "Model pobrany! Ładowanie do RAM...", Toast.LENGTH_SHORT).show();
                        webView.evaluateJavascript("if(window.onModelDownloadComplete) window.onModelDownloadComplete(" + String.format(java.util.Locale.US, "%.1f", finalSizeMb) + ");", null);
                    });

                    // Loading runs on its own thread. Its progress and result reach the page
                    // through onModelLoadingStatus and onModelLoadedResult.
                    loadLocalModelAsync(finalFile.getAbsolutePath());

                } catch (Exception e) {
                    // Reached on network, HTTP status, write and rename failures. The temp file is
                    // always removed.
                    isDownloading = false;
                    
                    // Zamknij potoki
                    if (output != null) try { output.close(); } catch (Exception ignored) {}
                    if (input != null) try { input.close(); } catch (Exception ignored) {}
                    tempFile.delete();

                    // Some exceptions carry no message. The page then gets the generic network
                    // text.
                    final String errorMsg = (e.getMessage() != null) ? e.getMessage() : "Błąd sieci";
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "Błąd pobierania: " + errorMsg, Toast.LENGTH_LONG).show();
                        // The message goes into a single-quoted JS string, so escapeJs is applied.
                        webView.evaluateJavascript("if(window.onModelDownloadError) window.onModelDownloadError('" + escapeJs(errorMsg) + "');", null);
                    });
                } finally {
                    // Runs after success, after an error, and after the early return on cancel.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }).start();
        }

        @JavascriptInterface
        public boolean deleteLocalModel() {
            // The engine unloads first, so it is not using the file that is about to be deleted.
            if (localEngine != null) {
                localEngine.unloadModel();
            }
            // Usuń plik modelu z pamięci wewnętrznej
            java.io.File fileInternal = new java.io.File(activity.getFilesDir(), "micro_pl_lm.ptl");
            boolean success = true;
            if (fileInternal.exists()) {
                // Only the internal copy is deleted. Copies in app external storage or Downloads
                // remain, so checkLocalModel can still report found afterwards. The method returns
                // true when there was no internal file.
                success = fileInternal.delete();
            }
            final boolean delSuccess = success;
            activity.runOnUiThread(() -> {
                if (delSuccess) {
                    Toast.makeText(activity, "Usunięto model z pamięci telefonu", Toast.LENGTH_SHORT).show();
                }
                // The deleted hook fires even when deletion failed. The toast appears only on
                // success.
                webView.evaluateJavascript("if(window.onModelDeleted) window.onModelDeleted();", null);
            });
            return delSuccess;
        }

        @JavascriptInterface
        public void loadLocalModelAsync(String modelPath) {
            // The work runs on a new thread so the bridge call returns at once. The page learns
            // the outcome only through onModelLoadedResult.
            new Thread(() -> {
                // Mutable, because the reported path may switch to the internal copy made below.
                String finalPath = modelPath;
                if (localEngine == null) {
                    activity.runOnUiThread(() -> webView.evaluateJavascript("if(window.onModelLoadedResult) window.onModelLoadedResult(false, 'Brak silnika', 0);", null));
                    return;
                }
                
                activity.runOnUiThread(() -> webView.evaluateJavascript("if(window.onModelLoadingStatus) window.onModelLoadingStatus('Ładowanie wag modelu do pamięci RAM...');", null));
                
                boolean success = localEngine.loadModel(finalPath);
                
                // Jeśli ładowanie z katalogu Pobrane się nie powiodło, skopiuj plik do wewnętrznego magazynu aplikacji i spróbuj ponownie
                if (!success && finalPath.contains("Download")) {
                    // This fallback runs only when the first load failed and the path contains the
                    // text "Download". It copies the file to internal storage under the fixed
                    // model name and tries again.
                    try {
                        java.io.File internalDir = activity.getFilesDir();
                        String safePath = internalDir.getAbsolutePath() + "/micro_pl_lm.ptl";
                        java.io.File srcFile = new java.io.File(finalPath);
                        java.io.File destFile = new java.io.File(safePath);
                        
                        if (srcFile.exists()) {
                            // Taka sama kopia w pamięci wewnętrznej nie jest kopiowana ponownie
                            if (!destFile.exists() || destFile.length() != srcFile.length()) {
                                // The copy is skipped when an internal file with the same byte
                                // length exists. Only the length is compared, not the contents.
                                activity.runOnUiThread(() -> webView.evaluateJavascript("if(window.onModelLoadingStatus) window.onModelLoadingStatus('Kopiowanie z Pobrane do bezpiecznego katalogu...');", null));
                                
                                try (java.io.FileInputStream fis = new java.io.FileInputStream(srcFile)) {
                                    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(destFile)) {
                                        byte[] buffer = new byte[262144];
                                        int n;
                                        while ((n = fis.read(buffer)) > 0) {
                                            fos.write(buffer, 0, n);
                                        }
                                    } catch (java.io.IOException e) {
                                        // A failed copy removes the partial destination, so a
                                        // later length match cannot be fooled by a cut-off file.
                                        destFile.delete(); // Nie zostawiaj uciętej kopii
                                        throw e;
                                    }
                                }
                            }
                            // From here the internal path is reported, even if this second load
                            // also fails.
                            finalPath = safePath;
                            success = localEngine.loadModel(safePath);
                        }
                    } catch (Exception e) {
                        // Zachowaj oryginalną informację o błędzie
                    }
                }

                final boolean loaded = success;
                final String pathToReport = finalPath;
                // Computed on the worker thread before posting. It is 0 when the reported file
                // does not exist.
                final float fileSizeInfo = (new java.io.File(pathToReport).exists()) ? (new java.io.File(pathToReport).length() / 1048576.0f) : 0;
                
                activity.runOnUiThread(() -> {
                    if (loaded) {
                        Toast.makeText(activity, "Model BrabeVio załadowany na urządzeniu!", Toast.LENGTH_SHORT).show();
                        webView.evaluateJavascript("if(window.onModelLoadedResult) window.onModelLoadedResult(true, '" + pathToReport + "', " + String.format(java.util.Locale.US, "%.1f", fileSizeInfo) + ");", null);
                    } else {
                        Toast.makeText(activity, "Błąd ładowania pliku modelu", Toast.LENGTH_LONG).show();
                        // On failure the page gets a fixed message, not the engine's reason.
                        webView.evaluateJavascript("if(window.onModelLoadedResult) window.onModelLoadedResult(false, 'Błąd pliku', 0);", null);
                    }
                });
            }).start();
        }

        @JavascriptInterface
        public boolean loadLocalModel(String modelPath) {
            if (localEngine == null) return false;
            boolean success = localEngine.loadModel(modelPath);
            
            // Awaryjna kopia zabezpieczająca jako fallback synchroniczny (JS calls synchronous)
            if (!success && modelPath.contains("Download")) {
                try {
                    java.io.File internalDir = activity.getFilesDir();
                    String safePath = internalDir.getAbsolutePath() + "/micro_pl_lm.ptl";
                    java.io.File srcFile = new java.io.File(modelPath);
                    java.io.File destFile = new java.io.File(safePath);
                    
                    if (srcFile.exists()) {
                        // Taka sama kopia w pamięci wewnętrznej nie jest kopiowana ponownie
                        if (!destFile.exists() || destFile.length() != srcFile.length()) {
                            try (java.io.FileInputStream fis = new java.io.FileInputStream(srcFile)) {
                                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(destFile)) {
                                    byte[] buffer = new byte[262144];
                                    int n;
                                    while ((n = fis.read(buffer)) > 0) {
                                        fos.write(buffer, 0, n);
                                    }
                                } catch (java.io.IOException e) {
                                    destFile.delete(); // Nie zostawiaj uciętej kopii
                                    throw e;
                                }
                            }
                        }
                        // The result of the retry is returned, whatever the first attempt gave.
                        return localEngine.loadModel(safePath);
                    }
                } catch (Exception ignored) {}
            }
            // Reached when the first load succeeded, the path has no "Download", the source file
            // is missing, or the copy threw.
            return success;
        }

        @JavascriptInterface
        public boolean isLocalModelLoaded() {
            // False when there is no engine, so the page can call this before anything is set up.
            return localEngine != null && localEngine.isLoaded();
        }

        /**
         * Asynchroniczne generowanie tekstu lokalnie.
         * Tokeny są strumieniowane bezpośrednio do Javascriptu.
         */
        @JavascriptInterface
        public void generateLocal(String systemPrompt, int maxTokens, float temperature, int topK, float repetitionPenalty) {
            // These calls go straight to onLocalError, onLocalToken and onLocalComplete, without
            // the window.x existence check used for the other hooks, so the page must define all
            // three functions.
            if (localEngine == null || !localEngine.isLoaded()) {
                activity.runOnUiThread(() -> webView.evaluateJavascript("onLocalError('Model lokalny nie jest załadowany')", null));
                return;
            }

            // The engine calls back on whatever thread it uses. Each callback escapes its text and
            // posts the evaluateJavascript call to the UI thread, where WebView calls must run.
            localEngine.generateAsync(systemPrompt, maxTokens, temperature, topK, repetitionPenalty, new LocalModelEngine.GenerationCallback() {
                @Override
                public void onToken(int tokenId, String word, int count) {
                    // Each token is sent on its own, so the page builds the text itself until
                    // onLocalComplete delivers the full result.
                    String safeWord = escapeJs(word);
                    activity.runOnUiThread(() -> webView.evaluateJavascript("onLocalToken('" + safeWord + "')", null));
                }

                @Override
                public void onComplete(String finalText, float speed, long elapsed) {
                    String safeText = escapeJs(finalText);
                    // Speed and elapsed are joined as Java float and long text, which JavaScript
                    // reads as number literals.
                    activity.runOnUiThread(() -> webView.evaluateJavascript("onLocalComplete('" + safeText + "', " + speed + ", " + elapsed + ")", null));
                }

                @Override
                public void onError(String msg) {
                    String safeMsg = escapeJs(msg);
                    activity.runOnUiThread(() -> webView.evaluateJavascript("onLocalError('" + safeMsg + "')", null));
                }
            });
        }

        private String escapeJs(String s) {
            // Makes text safe to place inside a single-quoted JS literal. Backslashes are doubled
            // first, so the backslashes added for quotes are not doubled again. For example, a\b'c
            // plus a newline becomes a\\b\'c\n. Carriage returns are dropped and null becomes an
            // empty string.
            if (s == null) return "";
            return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
        }

        @JavascriptInterface
        public void downloadModel(String url, String filename) {
            // Hands the transfer to the system DownloadManager, which saves the file under the
            // given name in public Downloads. The page gets no completion callback, only the toast
            // when the request is queued. If the service is null, nothing happens.
            activity.runOnUiThread(() -> {
                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setTitle("BrabeVio: " + filename);
                    request.setDescription("Pobieranie wag modelu do lokalnej pamięci...");
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    
                    DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (dm != null) {
                        dm.enqueue(request);
                        Toast.makeText(activity, "Rozpoczęto pobieranie " + filename + " do Pobrane", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(activity, "Błąd pobierania: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }

        @JavascriptInterface
        public void openExternalUrl(String url) {
            // Any URL is passed to the system as ACTION_VIEW. If no app can open it, a toast
            // appears.
            activity.runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(activity, "Błąd linku: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public String getDeviceIp() {
            try {
                java.util.List<java.net.NetworkInterface> interfaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces());
                for (java.net.NetworkInterface intf : interfaces) {
                    java.util.List<java.net.InetAddress> addrs = java.util.Collections.list(intf.getInetAddresses());
                    for (java.net.InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String sAddr = addr.getHostAddress();
                            boolean isIPv4 = sAddr.indexOf(':') < 0;
                            if (isIPv4) return sAddr;
                        }
                    }
                }
            } catch (Exception ignored) {}
            return "127.0.0.1";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. The engine is created before setupWebView because the bridge keeps
        // the reference it is given. setupWebView runs before loadUrl so the settings and the
        // bridge exist when the page starts.
        super.onCreate(savedInstanceState);

        // Ustawienia systemowe paska stanu i nawigacji
        Window window = getWindow();
        // setStatusBarColor and setNavigationBarColor take effect only with this flag set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // The same color is set as the WebView background, so the bars and the view match before
        // the page draws.
        int darkBackground = 0xFF090D16;
        window.setStatusBarColor(darkBackground);
        window.setNavigationBarColor(darkBackground);

        try {
            // A constructor failure is only logged. The activity still starts, and the
            // engine-related bridge calls report that no model is available.
            localEngine = new LocalModelEngine(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        webView = new WebView(this);
        setContentView(webView);

        setupWebView();

        // Ładuj statyczny zasób z katalogu assets
        webView.loadUrl("file:///android_asset/index.html");
    }

    /**
     * JavaScript must be enabled for the page to call AndroidBridge. DOM storage gives the page
     * localStorage.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Suwaki przewijania nakładane na treść
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(0xFF090D16);

        webView.setWebChromeClient(new WebChromeClient());
        // Link clicks to bundled asset pages stay in the WebView. Any other URL is offered to the
        // system instead of loading in the app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Zasoby aplikacji otwieraj wewnątrz WebView, pozostałe linki w zewnętrznej przeglądarce
                return handleUrl(request.getUrl());
            }

            // Older platform versions call only this String overload, so both overloads go through
            // handleUrl.
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }

            // Returning false lets the WebView load the asset URL itself. Returning true means the
            // click was handled, even when starting the external app failed and only a toast
            // appears.
            private boolean handleUrl(Uri uri) {
                if (uri != null && uri.toString().startsWith("file:///android_asset/")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, "Błąd linku: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // The page sees this object as the global AndroidBridge. Only methods marked
        // @JavascriptInterface can be called from it.
        webView.addJavascriptInterface(new AndroidBridge(this, localEngine, webView), "AndroidBridge");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one with no URI, is ignored, and the page gets no callback for
        // it.
        if (requestCode == REQUEST_CODE_PICK_MODEL && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri modelUri = data.getData();
                importModelFromUri(modelUri);
            }
        }
    }

    public void importModelFromUri(Uri uri) {
        // Copies through the ContentResolver on a worker thread, so large files do not block the
        // UI thread. The copy overwrites the internal model file, then loads it and reports the
        // result through onModelLoadedResult.
        new Thread(() -> {
            try {
                runOnUiThread(() -> {
                    Toast.makeText(this, "Importowanie wag modelu (415 MB) do aplikacji...", Toast.LENGTH_SHORT).show();
                    webView.evaluateJavascript("if(window.onModelLoadingStatus) window.onModelLoadingStatus('Kopiowanie wybranego pliku modelu do bezpiecznej pamięci aplikacji...');", null);
                });
                
                // Kopia pliku modelu do pamięci wewnętrznej aplikacji
                File dest = new File(getFilesDir(), "micro_pl_lm.ptl");
                // Opening the output stream truncates the existing model. If the copy fails, the
                // partial file is deleted, which leaves no internal model until the next
                // successful import or download.
                try (java.io.InputStream inputStream = getContentResolver().openInputStream(uri)) {
                    try (java.io.FileOutputStream outputStream = new java.io.FileOutputStream(dest)) {
                        byte[] buffer = new byte[262144];
                        int read;
                        while ((read = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                    } catch (java.io.IOException e) {
                        dest.delete(); // Nie zostawiaj uciętej kopii
                        throw e;
                    }
                }

                runOnUiThread(() -> {
                    webView.evaluateJavascript("if(window.onModelLoadingStatus) window.onModelLoadingStatus('Weryfikacja i ładowanie wag do RAM (Tensor G1)...');", null);
                });

                // The load uses the internal copy. The picked URI is not kept after this.
                boolean success = localEngine.loadModel(dest.getAbsolutePath());
                final float sizeMb = dest.length() / 1048576.0f;
                
                runOnUiThread(() -> {
                    if (success) {
                        Toast.makeText(this, "Model BrabeVio załadowany pomyślnie!", Toast.LENGTH_SHORT).show();
                        webView.evaluateJavascript("if(window.onModelLoadedResult) window.onModelLoadedResult(true, '" + dest.getAbsolutePath() + "', " + String.format(java.util.Locale.US, "%.1f", sizeMb) + ");", null);
                    } else {
                        Toast.makeText(this, "Błąd ładowania pliku modelu", Toast.LENGTH_LONG).show();
                        webView.evaluateJavascript("if(window.onModelLoadedResult) window.onModelLoadedResult(false, 'Nieprawidłowy format pliku', 0);", null);
                    }
                });
            } catch (Exception e) {
                // Treść błędu trafia do literału JS, więc jest escapowana
                final String safeMsg = String.valueOf(e.getMessage()).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "");
                // String.valueOf turns a missing message into "null" before escaping, so the JS
                // literal is always a complete string.
                runOnUiThread(() -> {
                    Toast.makeText(this, "Błąd importu: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    webView.evaluateJavascript("if(window.onModelLoadedResult) window.onModelLoadedResult(false, '" + safeMsg + "', 0);", null);
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when there is no page
        // to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
