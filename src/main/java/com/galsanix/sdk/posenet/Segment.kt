/*
 * Loads a TensorFlow Lite model from the SDK folder when constructed and runs it with four threads
 * through a GPU delegate. estimate turns a Bitmap into a normalized buffer sized from the model's
 * first input tensor, allocates new output arrays, runs the interpreter and returns batch 0 of
 * output 0. The constructor throws SDKNotInitializedException when the file is missing. estimate
 * must not follow close, since output allocation dereferences the interpreter with !!.
 */
package com.galsanix.sdk.posenet

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.galsanix.sdk.exceptions.SDKNotInitializedException
import com.galsanix.sdk.utils.FileUtils
import java.io.File
import java.nio.ByteBuffer
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp

class Segment(context: Context, modelFile: String) : AutoCloseable {
    companion object {
        const val TAG = "Segment"

        const val NUM_LITE_THREADS = 4
        /**
         * With mean and std both 127.5, NormalizeOp maps pixel value 0 to -1.0, 127.5 to 0.0 and
         * 255 to 1.0.
         */
        const val IMAGE_MEAN = 127.5f
        const val IMAGE_STD = 127.5f
        const val THRESHOLD: Double = 0.5
    }

    /**
     * Side of the square crop or pad applied before resizing, used only when the bitmap size
     * differs from the model input.
     */
    var targetSize = 384
    private var inputDataType: DataType = DataType.FLOAT32

    private var interpreter: Interpreter? = null
    private var gpuDelegate: GpuDelegate? = null
    var inputSizeX = 0
    var inputSizeY = 0

    init {
        val tfFile = File(FileUtils.getFolder(context) + modelFile)
        Log.d(TAG, "model file: ${tfFile.absolutePath}")
        // Check if exists
        if (tfFile.exists()) {
            createInterpreter(tfFile)
        } else {
            throw SDKNotInitializedException()
        }
    }

    private fun createInterpreter(modelFile: File) {
        val options = Interpreter.Options()
        options.setNumThreads(NUM_LITE_THREADS)

        gpuDelegate = GpuDelegate()
        options.addDelegate(gpuDelegate)

        interpreter = Interpreter(modelFile, options)

        // Read input shape from model file
        val inputTensor = interpreter!!.getInputTensor(0)
        val inputShape = inputTensor.shape()
        // The input shape is read as batch, height, width, channels, so index 1 is the height and
        // index 2 the width.
        inputSizeY = inputShape[1]
        inputSizeX = inputShape[2]
        inputDataType = inputTensor.dataType()
        Log.d(TAG, "input shape size: " + inputShape.size)
        Log.d(TAG, "Input: $inputSizeY, $inputSizeX, $inputDataType")
    }

    private fun initInputArray(bitmap: Bitmap): Array<ByteBuffer> {
        val builder = ImageProcessor.Builder()
        if (bitmap.width != inputSizeX || bitmap.height != inputSizeY) {
            // For a 640x480 bitmap and targetSize 384, the centered 384x384 region is kept, then
            // bilinearly resized to inputSizeY by inputSizeX; a bitmap already at input size skips
            // both steps.
            builder.add(ResizeWithCropOrPadOp(targetSize, targetSize))
            builder.add(ResizeOp(inputSizeY, inputSizeX, ResizeOp.ResizeMethod.BILINEAR))
        }
        builder.add(NormalizeOp(IMAGE_MEAN, IMAGE_STD))
        val tensorImage = TensorImage(inputDataType)
        tensorImage.load(bitmap)
        val imageProcessor = builder.build()
        val finalImage = imageProcessor.process(tensorImage).tensorBuffer

        return arrayOf(finalImage.buffer)
    }

    private fun initOutputMap(): MutableMap<Int,Array<Array<Array<FloatArray>>>> {
        val outputMap = HashMap<Int,Array<Array<Array<FloatArray>>>>()
        val output = interpreter!!.outputTensorCount
        var idx = 0
        while (idx < output) {
            val shape = interpreter!!.getOutputTensor(idx).shape()
            Log.d(TAG, "output shape size: " + shape.size)
            // Each output shape needs at least four entries or shape[3] is out of range; new
            // arrays hold 0.0, so a run that throws below returns zeros.
            outputMap[idx] = Array(shape[0]) { Array(shape[1]) { Array(shape[2]) { FloatArray(shape[3]) } } }
            idx++
        }
        return outputMap
    }

    /** Releases resources used by the estimator.  */
    override fun close() {
        // The interpreter is closed before the delegate it uses, and both are nulled, so a second
        // close does nothing.
        if (interpreter != null) {
            interpreter!!.close()
        }
        interpreter = null
        if (gpuDelegate != null) {
            gpuDelegate!!.close()
        }
        gpuDelegate = null
    }

    fun estimate(bitmap: Bitmap): Array<Array<FloatArray>> {
        val input = initInputArray(bitmap)
        val output = initOutputMap()
        try {
            interpreter?.runForMultipleInputsOutputs(input, output)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Only the first batch element of output 0 is returned; any other outputs are filled but
        // dropped.
        return output[0]!![0]
    }

}
