/*
 * Turns text into vocabulary ids and back, using a scored piece list that the constructor loads
 * once from the vocab.json asset. encode marks word starts with U+2581, splits the text into
 * single chars, then repeatedly merges the adjacent pair whose joined piece has the highest score
 * until no pair is in the vocabulary. decode and piece map ids back and turn the marker into
 * spaces. The BOS, EOS and vocabulary-size accessors let the engine frame prompts and index
 * logits.
 */
package com.brabevio.app;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SentencePiece-style tokenizer: starts char-by-char and greedily merges the adjacent
 * pair with the highest vocab score. Reads the scored vocabulary from assets/vocab.json.
 */
public class SentencePieceTokenizer {

    /**
     * The index is the token id; vocab and scores are parallel arrays in the JSON.
     */
    private final String[] idToPiece;
    private final float[] scores;
    /**
     * If a piece appears twice, the later index wins here.
     */
    private final Map<String, Integer> pieceToId;
    private final int eosId;
    private final int bosId;
    private final int unkId;

    public SentencePieceTokenizer(Context context) throws Exception {
        InputStream is = context.getAssets().open("vocab.json");
        // The buffer is sized from available() and filled until that many bytes are read or the
        // stream ends.
        int size = is.available();
        byte[] buffer = new byte[size];
        int totalRead = 0;
        while (totalRead < size) {
            int read = is.read(buffer, totalRead, size - totalRead);
            if (read == -1) break;
            totalRead += read;
        }
        is.close();
        String jsonStr = new String(buffer, StandardCharsets.UTF_8);
        JSONObject jsonObj = new JSONObject(jsonStr);
        JSONArray vocabArr = jsonObj.getJSONArray("vocab");
        JSONArray scoresArr = jsonObj.getJSONArray("scores");

        int vLen = vocabArr.length();
        this.idToPiece = new String[vLen];
        this.scores = new float[vLen];
        this.pieceToId = new HashMap<>(35000);

        for (int i = 0; i < vLen; i++) {
            String piece = vocabArr.getString(i);
            float score = (float) scoresArr.getDouble(i);
            this.idToPiece[i] = piece;
            this.scores[i] = score;
            this.pieceToId.put(piece, i);
        }

        // Missing keys fall back to ids 1, 2 and 0.
        this.bosId = jsonObj.optInt("bos", 1);
        this.eosId = jsonObj.optInt("eos", 2);
        this.unkId = jsonObj.optInt("unk", 0);
    }

    public List<Integer> encode(String text) {
        // Null or empty text still yields one id, the BOS, so the returned list is never empty.
        if (text == null || text.isEmpty()) {
            List<Integer> empty = new ArrayList<>();
            empty.add(bosId);
            return empty;
        }

        // "hi there" becomes "▁hi▁there" before splitting, and the split is by UTF-16 char.
        text = "\u2581" + text.replace(" ", "\u2581");
        List<String> tokens = new ArrayList<>(text.length());
        for (int i = 0; i < text.length(); i++) {
            tokens.add(String.valueOf(text.charAt(i)));
        }

        // Greedy merging of the best-scored adjacent pair
        while (tokens.size() > 1) {
            float bestScore = -1e9f;
            int bestIdx = -1;
            String bestMerge = "";

            // Each pass merges one pair. The strict comparison keeps the leftmost pair on equal
            // scores, and a pair whose joined piece maps to the unknown id is never merged.
            for (int j = 0; j < tokens.size() - 1; j++) {
                String cand = tokens.get(j) + tokens.get(j + 1);
                Integer cid = pieceToId.get(cand);
                if (cid != null && cid != unkId) {
                    float s = scores[cid];
                    if (s > bestScore) {
                        bestScore = s;
                        bestIdx = j;
                        bestMerge = cand;
                    }
                }
            }

            if (bestIdx == -1) break;
            tokens.set(bestIdx, bestMerge);
            tokens.remove(bestIdx + 1);
        }

        List<Integer> ids = new ArrayList<>(tokens.size());
        for (String t : tokens) {
            Integer id = pieceToId.get(t);
            if (id != null) {
                ids.add(id);
            } else {
                // Single characters absent from the vocabulary become the unknown id.
                ids.add(unkId);
            }
        }
        return ids;
    }

    public String decode(List<Integer> ids) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            if (id >= 0 && id < idToPiece.length) {
                sb.append(idToPiece[id]);
            }
        }
        // Out-of-range ids are dropped, and trim removes the space produced by the leading marker.
        return sb.toString().replace("\u2581", " ").trim();
    }

    public String piece(int id) {
        if (id >= 0 && id < idToPiece.length) {
            // The piece is not trimmed, so a word-initial piece keeps its leading space when
            // streamed.
            return idToPiece[id].replace("\u2581", " ");
        }
        return "";
    }

    public int getEosId() { return eosId; }
    public int getBosId() { return bosId; }
    public int getVocabSize() { return idToPiece.length; }
}
