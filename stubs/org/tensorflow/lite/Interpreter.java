// Stand-in for TensorFlow Lite's inference engine (org.tensorflow.lite.Interpreter, from
// org.tensorflow:tensorflow-lite), whose native library is built for Android only and cannot load
// on this JVM. It runs no model: it reads the tensors a model file declares, checks the inputs it
// is given against them and fills every output with the value the file declares for it (zero
// unless it says otherwise).
//
// The model file it reads (the stand-in resource host serves such files in place of the real
// models): ASCII lines, the first "tflite-stand-in", then one line a tensor, "input" or "output",
// its shape with "x" between the dimensions, its DataType and, for an output, optionally the value
// that fills it, e.g. "output 1x33x33x17 FLOAT32 -8"; an empty line ends them; any bytes may follow
// (they pad the file to the model's size).
package org.tensorflow.lite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Interpreter implements AutoCloseable {
    private static final String MAGIC = "tflite-stand-in";

    private final List<StandInTensor> inputs = new ArrayList<>();
    private final List<StandInTensor> outputs = new ArrayList<>();

    public static class Options {
        /**
         * Ignored here; the real option sets the interpreter's thread count.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }

        public Options addDelegate(Delegate delegate) {
            return this;
        }
    }

    public Interpreter(File modelFile, Options options) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(modelFile), StandardCharsets.US_ASCII))) {
            if (!MAGIC.equals(reader.readLine())) {
                throw new IllegalArgumentException(modelFile + " is not a model this stand-in reads");
            }
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                String[] parts = line.split(" ");
                int[] shape = Arrays.stream(parts[1].split("x")).mapToInt(Integer::parseInt).toArray();
                List<StandInTensor> tensors = "input".equals(parts[0]) ? inputs : outputs;
                tensors.add(new StandInTensor(parts[0] + tensors.size(), tensors.size(), shape,
                        DataType.valueOf(parts[2]), parts.length > 3 ? Float.parseFloat(parts[3]) : 0f));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read the model " + modelFile, e);
        }
    }

    public Tensor getInputTensor(int index) {
        return inputs.get(index);
    }

    public Tensor getOutputTensor(int index) {
        return outputs.get(index);
    }

    public int getOutputTensorCount() {
        return outputs.size();
    }

    /**
     * Takes only ByteBuffer inputs and float-array outputs; the real Interpreter also takes arrays
     * in and ByteBuffers out.
     */
    public void runForMultipleInputsOutputs(Object[] inputValues, Map<Integer, ?> outputValues) {
        if (inputValues.length != inputs.size()) {
            throw new IllegalArgumentException("The model takes " + inputs.size() + " inputs, not " + inputValues.length);
        }
        for (int i = 0; i < inputValues.length; i++) {
            int bytes = inputs.get(i).numBytes();
            if (!(inputValues[i] instanceof ByteBuffer) || ((ByteBuffer) inputValues[i]).capacity() != bytes) {
                throw new IllegalArgumentException("Input " + i + " must be a ByteBuffer of " + bytes + " bytes");
            }
        }
        for (Map.Entry<Integer, ?> output : outputValues.entrySet()) {
            StandInTensor tensor = outputs.get(output.getKey());
            if (tensor.dataType() != DataType.FLOAT32) {
                throw new IllegalArgumentException("Only FLOAT32 outputs are written, not " + tensor.dataType());
            }
            fill(output.getValue(), tensor.shape(), 0, tensor.fill);
        }
    }

    private static void fill(Object array, int[] shape, int dim, float value) {
        boolean last = dim == shape.length - 1;
        if (array == null || !array.getClass().isArray() || java.lang.reflect.Array.getLength(array) != shape[dim]
                || (last && !(array instanceof float[]))) {
            throw new IllegalArgumentException("An output does not have the shape " + Arrays.toString(shape));
        }
        if (last) {
            Arrays.fill((float[]) array, value);
        } else {
            for (Object item : (Object[]) array) {
                fill(item, shape, dim + 1, value);
            }
        }
    }

    /**
     * Frees nothing, and later calls still work; the real Interpreter frees its native memory and
     * then refuses calls.
     */
    @Override
    public void close() {
    }

    private static final class StandInTensor implements Tensor {
        private final String name;
        private final int index;
        private final int[] shape;
        private final DataType dataType;
        /** The value every element of this output is set to when the model runs. */
        final float fill;

        StandInTensor(String name, int index, int[] shape, DataType dataType, float fill) {
            this.name = name;
            this.index = index;
            this.shape = shape;
            this.dataType = dataType;
            this.fill = fill;
        }

        @Override public DataType dataType() { return dataType; }
        @Override public int numDimensions() { return shape.length; }
        @Override public int numBytes() { return numElements() * dataType.byteSize(); }
        @Override public int numElements() { return Arrays.stream(shape).reduce(1, (a, b) -> a * b); }
        @Override public int[] shape() { return shape.clone(); }
        @Override public int[] shapeSignature() { return shape.clone(); }
        @Override public int index() { return index; }
        @Override public String name() { return name; }
        @Override public QuantizationParams quantizationParams() { return new QuantizationParams(0f, 0); }
        /**
         * Always zeros here; the real buffer holds the tensor's current data.
         */
        @Override public ByteBuffer asReadOnlyBuffer() { return ByteBuffer.allocate(numBytes()).asReadOnlyBuffer(); }
    }
}
