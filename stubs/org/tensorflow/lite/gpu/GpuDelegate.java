// Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow:tensorflow-lite-gpu), whose native
// library is built for Android only and cannot load on this JVM. It hands the stand-in Interpreter
// no native delegate: the model runs on the stand-in's own path.
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    @Override
    public long getNativeHandle() {
        return 0;
    }
}
