// Stand-in for PyTorch Mobile Lite's org.pytorch.Tensor: the real engine is only Android-native
// libraries that no Linux JVM can load. Holds the members that LocalModelEngine calls.
package org.pytorch;

public final class Tensor {
    final long[] longData;
    final float[] floatData;
    final long[] shape;

    private Tensor(long[] longData, float[] floatData, long[] shape) {
        this.longData = longData;
        this.floatData = floatData;
        this.shape = shape.clone();
    }

    public static Tensor fromBlob(long[] data, long[] shape) {
        return new Tensor(data.clone(), null, shape);
    }

    static Tensor fromFloats(float[] data, long[] shape) {
        return new Tensor(null, data, shape);
    }

    public float[] getDataAsFloatArray() {
        if (floatData == null) throw new IllegalStateException("Tensor is not of type float32");
        return floatData.clone();
    }
}
