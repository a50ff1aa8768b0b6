// Stand-in for PyTorch Mobile Lite's org.pytorch.Module: the real engine is only Android-native
// libraries that no Linux JVM can load. forward maps int64 ids [1, n] to float logits [1, n, V],
// row t being the table's row for id t.
package org.pytorch;

public class Module {
    private final int vocab;
    private final float[] table;

    Module(int vocab, float[] table) {
        this.vocab = vocab;
        this.table = table;
    }

    public IValue forward(IValue... inputs) {
        long[] ids = inputs[0].toTensor().longData;
        float[] out = new float[ids.length * vocab];
        for (int t = 0; t < ids.length; t++) {
            if (ids[t] < 0 || ids[t] >= vocab) {
                throw new IndexOutOfBoundsException("Token id " + ids[t] + " outside vocabulary of " + vocab);
            }
            System.arraycopy(table, (int) ids[t] * vocab, out, t * vocab, vocab);
        }
        return IValue.from(Tensor.fromFloats(out));
    }
}
