/*
 * Checks the tokenizer built from the app's shipped vocabulary. Encoding marks word starts and
 * merges the best-scored pair first, and decoding turns the markers back into spaces.
 */
package com.brabevio.app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class SentencePieceTokenizerTest extends AppTest {

    private List<String> pieces(String text) {
        List<String> pieces = new ArrayList<>();
        for (int id : tokenizer.encode(text)) pieces.add(tokenizer.piece(id));
        return pieces;
    }

    @Test
    public void encodeMarksWordsAndMergesBestScoredPairFirst() {
        assertEquals(Arrays.asList(" nie", " w"), pieces("nie w"));
        // "▁i" stands left of "ie" but scores lower, so "ie" is merged first.
        assertEquals(Arrays.asList(" ", "ie"), pieces("ie"));
        assertEquals(Arrays.asList(3, 0), tokenizer.encode("€"));
        // Empty text encodes to the BOS id alone.
        assertEquals(Collections.singletonList(tokenizer.getBosId()), tokenizer.encode(""));
    }

    @Test
    public void decodeTurnsMarkersIntoSpacesAndSkipsIdsOutOfRange() {
        List<Integer> ids = new ArrayList<>(tokenizer.encode("nie w"));
        // -1 and getVocabSize() sit just outside the valid range of 0 to size - 1, so decode must
        // drop both and return only the text.
        ids.addAll(Arrays.asList(-1, tokenizer.getVocabSize()));
        assertEquals("nie w", tokenizer.decode(ids));
    }
}
