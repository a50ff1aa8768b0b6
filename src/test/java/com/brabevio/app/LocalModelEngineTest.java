/*
 * Checks LocalModelEngine's decoding against a model file holding a V x V logit table, where row i
 * scores the token after token i, so each test steers the next-token choice by setting cells. It
 * covers greedy picks, the repetition penalty, unloading mid-run and a failed load.
 */
package com.brabevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LocalModelEngineTest extends AppTest {

    /**
     * Writes the table to m.ptl, loads it and generates from the prompt "nie", collecting each
     * token's text. An error is appended to the same list so that it shows up in the assertion,
     * and the latch gives up after 10 seconds.
     */
    private List<String> generate(float[][] logits, int maxTokens, float temperature, float penalty) throws Exception {
        LocalModelEngine engine = new LocalModelEngine(activity);
        assertTrue(engine.loadModel(writeModel(new File(activity.getFilesDir(), "m.ptl"), logits).getPath()));
        List<String> tokens = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        engine.generateAsync("nie", maxTokens, temperature, 40, penalty, new LocalModelEngine.GenerationCallback() {
            public void onToken(int id, String tokenText, int count) { tokens.add(tokenText); }
            public void onComplete(String fullText, float tokensPerSecond, long durationMs) { done.countDown(); }
            public void onError(String err) { tokens.add(err); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return tokens;
    }

    @Test
    public void lowTemperatureTakesHighestLogit() throws Exception {
        float[][] logits = table();
        // Every row gives się 1 and to 0.99, with all other logits 0, so whatever came before, się
        // leads by 0.01 and is expected all 20 times.
        for (float[] row : logits) {
            row[id("się")] = 1f;
            row[id("to")] = 0.99f;
        }
        assertEquals(Collections.nCopies(20, " się"), generate(logits, 20, 0.05f, 1f));
    }

    @Test
    public void repetitionPenaltyChangesGreedyPick() throws Exception {
        float[][] logits = table();
        logits[id("nie")][id("nie")] = 2f;
        logits[id("nie")][id("się")] = 1.9f;
        // With penalty 1, nie wins by 2 over 1.9. Penalty 1.2 must pull nie, which is already in
        // the prompt, below się's 1.9.
        assertEquals(Collections.singletonList(" nie"), generate(logits, 1, 0f, 1f));
        assertEquals(Collections.singletonList(" się"), generate(logits, 1, 0f, 1.2f));
    }

    @Test
    public void unloadDuringGenerationKeepsRunningModel() throws Exception {
        LocalModelEngine engine = new LocalModelEngine(activity);
        assertTrue(engine.loadModel(writeModel(new File(activity.getFilesDir(), "m.ptl"), table()).getPath()));
        List<String> results = new CopyOnWriteArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        engine.generateAsync("nie", 3, 0f, 40, 1f, new LocalModelEngine.GenerationCallback() {
            // Unloading from inside onToken must not break the running generation: the test
            // expects onComplete and no error.
            public void onToken(int id, String tokenText, int count) { engine.unloadModel(); }
            public void onComplete(String fullText, float tokensPerSecond, long durationMs) { results.add("complete"); done.countDown(); }
            public void onError(String err) { results.add(err); done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("complete"), results);
    }

    @Test
    public void failedLoadKeepsModelLoadedBefore() throws Exception {
        LocalModelEngine engine = new LocalModelEngine(activity);
        String model = writeModel(new File(activity.getFilesDir(), "m.ptl"), table()).getPath();
        assertTrue(engine.loadModel(model));
        // bad.ptl holds 3 floats, which is 12 bytes. LiteModuleLoader rounds sqrt(3) to 2, and 4 x
        // 2 x 2 = 16 differs from 12, so loading throws and loadModel returns false.
        assertFalse(engine.loadModel(writeModel(new File(activity.getFilesDir(), "bad.ptl"), new float[1][3]).getPath()));
        assertTrue(engine.isLoaded());
        assertEquals(model, engine.getLoadedPath());
    }
}
