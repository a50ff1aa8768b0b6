// Stand-in for PyTorch Mobile Lite's org.pytorch.IValue: the real engine is only Android-native
// libraries that no Linux JVM can load. Wraps one Tensor, as LocalModelEngine uses it.
package org.pytorch;

public final class IValue {
    private final Tensor tensor;

    private IValue(Tensor tensor) {
        this.tensor = tensor;
    }

    public static IValue from(Tensor tensor) {
        return new IValue(tensor);
    }

    public Tensor toTensor() {
        return tensor;
    }
}
