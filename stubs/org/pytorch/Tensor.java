// Stand-in for PyTorch Mobile Lite's org.pytorch.Tensor: the real engine is only Android-native
// libraries that no Linux JVM can load. Holds the members that LocalModelEngine calls; the data
// is read in the order given, so the shape is not kept.
package org.pytorch;

public final class Tensor {
    final long[] longData;
    final float[] floatData;

    private Tensor(long[] longData, float[] floatData) {
        this.longData = longData;
        this.floatData = floatData;
    }

    public static Tensor fromBlob(long[] data, long[] shape) {
        return new Tensor(data.clone(), null);
    }

    static Tensor fromFloats(float[] data) {
        return new Tensor(null, data);
    }

    public float[] getDataAsFloatArray() {
        if (floatData == null) throw new IllegalStateException("Tensor is not of type float32");
        return floatData.clone();
    }
}
