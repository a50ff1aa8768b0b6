/*
 * Runs a PyTorch Lite model on the device to generate text one token at a time. loadModel sets the
 * shared module field and unloadModel clears it. generateAsync takes a snapshot of that field on a
 * new thread, encodes the prompt with the SentencePieceTokenizer, and repeatedly feeds the latest
 * ids through the model. Each step penalises repeated ids, picks the next id greedily or by top-k
 * sampling, and reports progress through a GenerationCallback. A model must be loaded before
 * generateAsync, or the callback receives only onError, and every callback runs on the worker
 * thread rather than the caller's.
 */
package com.brabevio.app;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.pytorch.IValue;
import org.pytorch.LiteModuleLoader;
import org.pytorch.Tensor;

/**
 * Backend inferencji oparty na PyTorch Mobile Lite (LiteModuleLoader).
 */
public class LocalModelEngine {

    /**
     * Null until a successful loadModel and again after unloadModel; isLoaded reports exactly
     * this.
     */
    private org.pytorch.Module module = null;
    private String loadedPath = null;
    private final SentencePieceTokenizer tokenizer;
    /**
     * Shared by every generation run; only the top-k path draws from it, so greedy decoding
     * consumes no random numbers.
     */
    private final Random random = new Random();

    public LocalModelEngine(Context context) throws Exception {
        this.tokenizer = new SentencePieceTokenizer(context);
    }

    /** Wczytuje model z podanej ścieżki; pusty lub brakujący plik daje false */
    public synchronized boolean loadModel(String pathOnDisk) {
        // The fields are assigned only after LiteModuleLoader.load returns, so a failed load
        // leaves any previously loaded model and path in place.
        try {
            File file = new File(pathOnDisk);
            if (!file.exists() || file.length() == 0) return false;
            
            this.module = LiteModuleLoader.load(pathOnDisk);
            this.loadedPath = pathOnDisk;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isLoaded() {
        return module != null;
    }

    /**
     * A generation already running holds its own reference to the model, so it finishes even after
     * this clears the field.
     */
    public synchronized void unloadModel() {
        this.module = null; // Garbage collector przejmie pamięć
        this.loadedPath = null;
        System.gc();
    }

    public String getLoadedPath() {
        return loadedPath;
    }

    /**
     * onToken gets the new id, its piece with the word marker turned into a space, and the count
     * generated so far. onComplete gets the decoded text of all generated ids. onError gets a
     * message when no model is loaded or when any exception is thrown during the run.
     */
    public interface GenerationCallback {
        void onToken(int id, String tokenText, int count);
        void onComplete(String fullText, float tokensPerSecond, long durationMs);
        void onError(String err);
    }

    /** Autoregresywna generacja sterowana wprost przez Torch Module */
    public void generateAsync(String prompt, int maxTokens, float temperature, int topK, float repetitionPenalty, GenerationCallback callback) {
        new Thread(() -> {
            // The module is read once, so an unload or reload meanwhile does not change this run.
            org.pytorch.Module model = module;
            if (model == null) {
                callback.onError("Model lokalny nie jest załadowany.");
                return;
            }
            try {
                List<Integer> ids = tokenizer.encode(prompt);
                if (ids.isEmpty()) ids.add(tokenizer.getBosId());

                long startTs = System.currentTimeMillis();
                List<Integer> generatedIds = new ArrayList<>();
                
                // Only the most recent 2048 ids are sent at each step; with 2100 ids the window
                // starts at index 52.
                int ctxSize = 2048;

                for (int step = 0; step < maxTokens; step++) {
                    // Przycięcie do rozmiaru kontekstu
                    int currentLen = Math.min(ids.size(), ctxSize);
                    long[] window = new long[currentLen];
                    int start = ids.size() - currentLen;
                    for (int i = 0; i < currentLen; i++) {
                        window[i] = ids.get(start + i);
                    }

                    // Stworzenie Tensora wejściowego i odpalenie przejścia sieci
                    Tensor inputTensor = Tensor.fromBlob(window, new long[]{1, currentLen});
                    IValue outputVal = model.forward(IValue.from(inputTensor));
                    Tensor logits = outputVal.toTensor();

                    // Interpretacja logitów - ostatni krok czasowy
                    float[] allLogits = logits.getDataAsFloatArray();
                    int vocabSize = tokenizer.getVocabSize();
                    // The output is read as a flattened [1, currentLen, vocabSize] array, so the
                    // row for the last position begins at (currentLen - 1) * vocabSize, for
                    // example 3 * 32000 = 96000 for four input tokens.
                    int lastOffset = (currentLen - 1) * vocabSize;

                    // Repetition Penalty
                    Set<Integer> contextTokens = new HashSet<>(ids);
                    // Dividing positive logits and multiplying negative ones both lower a repeated
                    // token's score when the penalty exceeds 1: with 1.2, a logit of 2.4 becomes
                    // 2.0 and -1.0 becomes -1.2. The set ensures each distinct id in the whole
                    // history, prompt included, is penalised once, and ids outside the vocabulary
                    // are skipped.
                    if (repetitionPenalty != 1.0f) {
                        for (int t : contextTokens) {
                            if (t >= 0 && t < vocabSize) {
                                int adj = lastOffset + t;
                                if (allLogits[adj] < 0) {
                                    allLogits[adj] *= repetitionPenalty;
                                } else {
                                    allLogits[adj] /= repetitionPenalty;
                                }
                            }
                        }
                    }

                    // Sampling Top-K + Temperature
                    int nextId = -1;
                    // Temperatures at or below 0.05 are treated as deterministic, and the first id
                    // holding the highest logit wins.
                    if (temperature <= 0.05f) {
                        // Greedy
                        float maxL = -1e9f;
                        int argMax = 0;
                        for (int i = 0; i < vocabSize; i++) {
                            if (allLogits[lastOffset + i] > maxL) {
                                maxL = allLogits[lastOffset + i];
                                argMax = i;
                            }
                        }
                        nextId = argMax;
                    } else {
                        float invTemp = 1.0f / Math.max(0.0001f, temperature);
                        // A non-positive topK falls back to 50, and k never exceeds the vocabulary
                        // size.
                        int k = topK > 0 ? topK : 50;
                        k = Math.min(k, vocabSize);

                        // Prosty efektywny selekt top k
                        int[] topIds = new int[k];
                        float[] topVals = new float[k];
                        for (int i = 0; i < k; i++) {
                            topVals[i] = -1e9f;
                            topIds[i] = -1;
                        }

                        // Keeps topVals sorted from highest to lowest by insertion: a scaled logit
                        // larger than the current k-th entry shifts smaller entries down one slot
                        // and drops the last one. With k = 2 and values 1, 3, 2, the arrays end as
                        // [3, 2].
                        for (int i = 0; i < vocabSize; i++) {
                            float scaledL = allLogits[lastOffset + i] * invTemp;
                            // Wstaw do list topVals jeśli większe od ostatniego
                            if (scaledL > topVals[k - 1]) {
                                int insertAt = k - 1;
                                while (insertAt > 0 && scaledL > topVals[insertAt - 1]) {
                                    topVals[insertAt] = topVals[insertAt - 1];
                                    topIds[insertAt] = topIds[insertAt - 1];
                                    insertAt--;
                                }
                                topVals[insertAt] = scaledL;
                                topIds[insertAt] = i;
                            }
                        }

                        // Softmax na top k
                        float maxLogit = topVals[0];
                        float sumExp = 0;
                        float[] probs = new float[k];
                        for (int i = 0; i < k; i++) {
                            probs[i] = (float) Math.exp(topVals[i] - maxLogit);
                            sumExp += probs[i];
                        }

                        // Sampling
                        float targetThresh = random.nextFloat() * sumExp;
                        float cumSum = 0;
                        // If rounding leaves cumSum just below the threshold, the most likely
                        // candidate is used.
                        nextId = topIds[0]; // fallback
                        for (int i = 0; i < k; i++) {
                            cumSum += probs[i];
                            if (cumSum >= targetThresh) {
                                nextId = topIds[i];
                                break;
                            }
                        }
                    }

                    // The end-of-sequence id stops generation without being added to the text or
                    // reported through onToken.
                    if (nextId == tokenizer.getEosId()) {
                        break;
                    }

                    ids.add(nextId);
                    generatedIds.add(nextId);

                    // Zwróć postęp powrotem
                    callback.onToken(nextId, tokenizer.piece(nextId), generatedIds.size());
                }

                long durationMs = System.currentTimeMillis() - startTs;
                // Gives tokens per second of wall time since encoding finished; 20 tokens in 4000
                // ms give 5.0, and the floor of 0.001 s avoids dividing by zero.
                float tps = generatedIds.size() / Math.max(0.001f, durationMs / 1000f);
                
                callback.onComplete(tokenizer.decode(generatedIds), tps, durationMs);

            } catch (Exception e) {
                // Exceptions thrown inside the callback's own onToken are also caught here and
                // reported as inference errors.
                callback.onError("Błąd inferencji: " + e.getMessage());
            }
        }).start();
    }
}
