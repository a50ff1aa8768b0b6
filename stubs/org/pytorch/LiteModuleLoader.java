// Stand-in for PyTorch Mobile Lite's org.pytorch.LiteModuleLoader: the real engine is only
// Android-native libraries that no Linux JVM can load. Its model file is a raw little-endian
// float32 table of V x V logits, row i for the token that follows token i.
package org.pytorch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class LiteModuleLoader {
    private LiteModuleLoader() {}

    public static Module load(String modelPath) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(modelPath));
        } catch (IOException e) {
            throw new RuntimeException("Cannot read model " + modelPath, e);
        }
        int vocab = (int) Math.round(Math.sqrt(bytes.length / 4.0));
        if (vocab < 1 || 4L * vocab * vocab != bytes.length) {
            throw new RuntimeException("Not a V x V float32 table: " + bytes.length + " bytes");
        }
        float[] table = new float[vocab * vocab];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(table);
        return new Module(vocab, table);
    }
}
