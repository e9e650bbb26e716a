/*
 * Runs a TensorFlow Lite pose model on a bitmap and decodes up to three people, each a set of
 * keypoints, from the model's heatmap, offset and two displacement outputs. The constructor loads
 * the model file from the SDK folder, reads the input shape and data type, and builds index maps
 * for body parts and the edge lists from poseChain. estimate crops or pads the bitmap to a square,
 * resizes, optionally rotates and normalizes it, runs inference, queues heatmap cells that are
 * local maxima, and grows a person from each queued root not already near a kept person. Fields
 * such as heightEdge, widthEdge and numParts are set inside estimate and read by the helpers, so
 * those helpers only give meaningful results during an estimate call; after close, estimate
 * returns an empty list.
 */
package com.galsanix.sdk.posenet

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.galsanix.sdk.exceptions.SDKNotInitializedException
import com.galsanix.sdk.res.ResourceUri
import com.galsanix.sdk.utils.FileUtils
import java.io.File
import java.nio.ByteBuffer
import java.util.EnumMap
import java.util.PriorityQueue
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.image.ops.ResizeWithCropOrPadOp
import org.tensorflow.lite.support.image.ops.Rot90Op

/**
 * Owns a TFLite interpreter and GPU delegate, released by close; the constructor throws
 * SDKNotInitializedException when the model file is absent from the SDK folder.
 */
class PoseNet(context: Context) : AutoCloseable {

    companion object {
        const val TAG = "PoseNet"
        /**
         * NormalizeOp computes (pixel - mean) / std, so with 127.5 for both a pixel of 0 becomes
         * -1 and 255 becomes 1.
         */
        const val IMAGE_MEAN = 127.5f
        const val IMAGE_STD = 127.5f

        /**
         * Converts between heatmap cell indices and input pixel coordinates in
         * getStrideIndexNearPoint and traverseToTargetKeypoint.
         */
        const val OUTPUT_STRIDE = 16
        /**
         * A person whose averaged keypoint score falls below this is logged and dropped.
         */
        const val MIN_POSE_SCORE = 0.25
        /**
         * A radius of 1 makes scoreIsMaximumInLocalWindow inspect a 3x3 window of cells, clipped
         * at the heatmap borders.
         */
        const val MAX_RADIUS = 1

        const val NUM_RESULTS = 3

        /**
         * Compared against sigmoid outputs, so 0.5 keeps exactly the cells whose raw heatmap value
         * is at least 0.
         */
        const val THRESHOLD = 0.5

        const val NUM_LITE_THREADS = 4

        /**
         * A squared distance of 400 means two keypoints of the same part closer than 20 pixels
         * count as the same detection.
         */
        const val SQUARED_NMS_RADIUS = 400
    }

    /**
     * Applied only when positive and turned into quarter turns by integer division, so 270 gives
     * three turns and 45 gives none.
     */
    var rotateDegrees = 0
    /**
     * Reset and recomputed by setImageSize on every estimate call, then copied into each Person
     * produced by that call.
     */
    var imageMoveX = 0f
    var imageMoveY = 0f
    var inputSizeX = 0
    var inputSizeY = 0

    private var interpreter: Interpreter? = null
    private var gpuDelegate: GpuDelegate? = null

    private val tfModel = ResourceUri.MODEL_POSENET

    /**
     * Each pair is [parent, child]; the position of a pair is the edge index, which selects
     * displacement channel e for y and e + numEdges for x.
     */
    private val poseChain: Array<Array<BodyPart>> = arrayOf(
        arrayOf(BodyPart.NOSE, BodyPart.LEFT_EYE),
        arrayOf(BodyPart.LEFT_EYE, BodyPart.LEFT_EAR),
        arrayOf(BodyPart.NOSE, BodyPart.RIGHT_EYE),
        arrayOf(BodyPart.RIGHT_EYE, BodyPart.RIGHT_EAR),
        arrayOf(BodyPart.NOSE, BodyPart.LEFT_SHOULDER),
        arrayOf(BodyPart.LEFT_SHOULDER, BodyPart.LEFT_ELBOW),
        arrayOf(BodyPart.LEFT_ELBOW, BodyPart.LEFT_WRIST),
        arrayOf(BodyPart.LEFT_SHOULDER, BodyPart.LEFT_HIP),
        arrayOf(BodyPart.LEFT_HIP, BodyPart.LEFT_KNEE),
        arrayOf(BodyPart.LEFT_KNEE, BodyPart.LEFT_ANKLE),
        arrayOf(BodyPart.NOSE, BodyPart.RIGHT_SHOULDER),
        arrayOf(BodyPart.RIGHT_SHOULDER, BodyPart.RIGHT_ELBOW),
        arrayOf(BodyPart.RIGHT_ELBOW, BodyPart.RIGHT_WRIST),
        arrayOf(BodyPart.RIGHT_SHOULDER, BodyPart.RIGHT_HIP),
        arrayOf(BodyPart.RIGHT_HIP, BodyPart.RIGHT_KNEE),
        arrayOf(BodyPart.RIGHT_KNEE, BodyPart.RIGHT_ANKLE)
    )

    /**
     * parentToChildEdges[e] holds the child part of edge e and childToParentEdges[e] its parent.
     */
    private val parentToChildEdges = ArrayList<BodyPart>()
    private val childToParentEdges = ArrayList<BodyPart>()

    private var inputChannels = 3
    /**
     * bodyPartIds and bodyParts are inverse maps between a part and its index, and that index is
     * used as the channel in the heatmap and offset outputs.
     */
    private val bodyPartIds: MutableMap<BodyPart, Int> = EnumMap(BodyPart::class.java)

    private var inputDataType: DataType = DataType.FLOAT32
    private val bodyParts = HashMap<Int, BodyPart>()

    /**
     * Only assigned when the bitmap size differs from the model input size.
     */
    private var scaleRatio = 0f

    private var cropSize = 0

    /**
     * Last valid heatmap row and column, used to clamp indices in getStrideIndexNearPoint.
     */
    private var heightEdge = 0
    private var widthEdge = 0
    private var numParts = 0
    private var numEdges = 0

    init {

        val folder = FileUtils.getFolder(context)
        val tfLitePath = "$folder$tfModel"
        val posenetModelFile = File(tfLitePath)

        if (!posenetModelFile.exists()) {
            throw SDKNotInitializedException()
        }

        // Create the interpreter from the TF Lite model file
        createInterpreter(posenetModelFile)

        // Initialize map of body parts
        var counter = 0
        // Indices follow enum declaration order starting at 0.
        for (bodyPart in BodyPart.values()) {
            bodyParts[counter] = bodyPart
            bodyPartIds[bodyPart] = counter++
        }

        // Create map of child body part key-values from parent-child list
        for (idx in poseChain.indices) {
            parentToChildEdges.add(poseChain[idx][1])
            childToParentEdges.add(poseChain[idx][0])
        }

        // With the sixteen pairs in poseChain this is 16, so x displacements occupy channels 16 to
        // 31.
        numEdges = parentToChildEdges.size

    }

    /**
     * The input tensor shape is read as [batch, height, width, channels], so shape[1] is the
     * height and shape[2] the width.
     */
    private fun createInterpreter(modelFile: File) {
        gpuDelegate = GpuDelegate()
        val options = Interpreter.Options()
        options.setNumThreads(NUM_LITE_THREADS)
        options.addDelegate(gpuDelegate)
        interpreter = Interpreter(modelFile, options)

        val tensor = interpreter!!.getInputTensor(0)
        // Processing tensor shape
        val inputShape = tensor.shape()
        inputSizeY = inputShape[1]
        inputSizeX = inputShape[2]
        inputChannels = inputShape[3]
        // Processing data type
        inputDataType = tensor.dataType()
        Log.d(TAG, "Input: $inputSizeY, $inputSizeX, $inputChannels, $inputDataType")
    }

    fun estimate(bitmap: Bitmap): ArrayList<Person> {
        Log.d(TAG, "estimate start")
        val list = ArrayList<Person>()
        // The interpreter is null after close, which makes this return an empty list.
        if (interpreter == null) {
            return list
        }

        val inputArray = initInputArray(bitmap)

        Log.d(TAG, "initInputArray finish")
        // Outputs map
        val outputMap = initOutputMap()

        Log.d(TAG, "runForMultipleInputsOutputs begin")
        // Run model inference
        try {
            // Fills the preallocated arrays in outputMap in place, keyed by output index; any
            // exception yields an empty result instead of propagating.
            interpreter?.runForMultipleInputsOutputs(inputArray, outputMap)
        } catch (e: Exception) {
            e.printStackTrace()
            return list
        }
        Log.d(TAG, "runForMultipleInputsOutputs end")
        // Output indices are read as 2 heatmaps, 3 offsets, 1 forward and 0 backward
        // displacements, each taking batch element 0.
        val heatmaps = outputMap[2] as Array<Array<Array<FloatArray>>>
        val heatmap = heatmaps[0]
        val offsets = outputMap[3] as Array<Array<Array<FloatArray>>>
        val offset = offsets[0]
        val displacementsFwd = (outputMap[1] as Array<Array<Array<FloatArray>>>)[0]
        val displacementsBwd = (outputMap[0] as Array<Array<Array<FloatArray>>>)[0]

        // Finds the (row, col) locations of where the keypoints are most likely to be.
        heightEdge = heatmap.size - 1
        widthEdge = heatmap[0].size - 1
        // The offsets tensor stores y offsets in its first numParts channels and x offsets in the
        // next numParts.
        numParts = heatmap[0][0].size

        val pq = buildPartWithScoreQueue(heatmap)

        // Detect parts from image
        while (list.size < NUM_RESULTS && pq.size > 0) {
            val root = pq.poll() ?: continue
            val rootBodyPart = bodyParts[root["keyPointId"] as Int]!!
            val rootPoint = getImageCoords(root, offset, heightEdge, widthEdge)
            // A root lying within 20 pixels of the same part of an already kept person is treated
            // as a duplicate and skipped.
            if (withinNmsRadiusOfCorrespondingPoint(list, rootPoint[0], rootPoint[1], rootBodyPart)) {
                continue
            }
            val person = Person().apply {
                baseBodyPart = rootBodyPart
                sizeY = inputSizeY
                sizeX = inputSizeX
                moveY = imageMoveY
                moveX = imageMoveX
            }
            // Add root part to list
            val keyPoint = KeyPoint().apply {
                bodyPart = rootBodyPart
                score = root["score"] as Float
                y = rootPoint[0]
                x = rootPoint[1]
            }
            val keyPoints = LinkedHashMap<BodyPart, KeyPoint>()
            keyPoints[rootBodyPart] = keyPoint

            Log.d(TAG, "Base point: ${keyPoint.bodyPart}, ${keyPoint.score}, ${keyPoint.x}, ${keyPoint.y}")

            // Breadth-first search (BFS) spreading out from the root part to all non-root parts
            for (edge in numEdges - 1 downTo 0) {
                val sourceId = parentToChildEdges[edge]
                val targetId = childToParentEdges[edge]
                if (keyPoints.containsKey(sourceId) && !keyPoints.containsKey(targetId)) {
                    keyPoints[targetId] = traverseToTargetKeypoint(edge, keyPoints[sourceId]!!, bodyPartIds[targetId]!!, heatmap, offset, displacementsBwd)
                }
            }
            // Walks parent to child with forward displacements in ascending order, so each chain
            // extends outward in one pass; since every pair traces back to NOSE, this reaches
            // every part named in poseChain.
            for (edge in 0 until numEdges) {
                val sourceId = childToParentEdges[edge]
                val targetId = parentToChildEdges[edge]
                if (keyPoints.containsKey(sourceId) && !keyPoints.containsKey(targetId)) {
                    keyPoints[targetId] = traverseToTargetKeypoint(edge, keyPoints[sourceId]!!, bodyPartIds[targetId]!!, heatmap, offset, displacementsFwd)
                }
            }
            // Parts that overlap a kept person's matching part add nothing to the sum but still
            // count in the divisor.
            val instanceScore = getInstanceScore(list, keyPoints)
            if (instanceScore < MIN_POSE_SCORE) {
                Log.d(TAG, "skip result score: ${person.score}")
            } else {
                person.keyPoints = keyPoints
                person.score = instanceScore
                list.add(person)

            }

        }
        Log.d(TAG, "results size: ${list.size}")

        return list
    }

    /**
     * Also refreshes cropSize and the image margins through setImageSize before building the
     * pipeline.
     */
    private fun initInputArray(bitmap: Bitmap): Array<ByteBuffer> {
        // Initialize TensorImage, load the bitmap
        setImageSize(bitmap)
        val tensorImage = TensorImage(inputDataType)
        tensorImage.load(bitmap)

        val imageProcessor = ImageProcessor.Builder()
        // cropSize is the longer bitmap edge, so this pads the shorter side and centres the
        // content: a 1026x513 bitmap becomes 1026x1026 before resizing.
        imageProcessor.add(ResizeWithCropOrPadOp(cropSize, cropSize)) // CenterCrop square
        imageProcessor.add(ResizeOp(inputSizeY, inputSizeX, ResizeOp.ResizeMethod.BILINEAR)) // Resize to model input size

        // Apply rotate
        if (rotateDegrees > 0) {
            // Rotation is applied after resizing, so for a non-square model input the rotated size
            // is the input size with width and height swapped.
            imageProcessor.add(Rot90Op(rotateDegrees / 90))
        }
        imageProcessor.add(NormalizeOp(IMAGE_MEAN, IMAGE_STD)) // Normalize image

        val buffer = imageProcessor.build().process(tensorImage)
            .tensorBuffer.buffer
        return arrayOf(buffer)
    }

    /**
     * Allocates a batch x height x width x channels float array for every output from its reported
     * shape, which assumes each output has four dimensions.
     */
    private fun initOutputMap(): HashMap<Int, Any> {

        val outputMap = HashMap<Int, Any>()
        val outputSize = interpreter!!.outputTensorCount
        for (i in 0 until outputSize) {
            val outputTensor = interpreter!!.getOutputTensor(i).shape()
            outputMap[i] = Array(outputTensor[0]) {
                Array(outputTensor[1]) {
                    Array(outputTensor[2]) { FloatArray(outputTensor[3]) }
                }
            }
        }
        return outputMap
    }

    private fun setImageSize(bitmap: Bitmap) {
        val srcW = bitmap.width
        val srcH = bitmap.height
        // When the bitmap already matches the input size, both margins stay 0 and scaleRatio keeps
        // its previous value.
        cropSize = max(srcW, srcH)
        imageMoveX = 0f
        imageMoveY = 0f
        if (srcW != inputSizeX || srcH != inputSizeY) {
            // Example: with a 513x513 input and a 1026x513 bitmap, scaleRatio is 0.5 and newH is
            // 256.5, so imageMoveY is (513 - 256.5) / 2 = 128.25. Only one margin is computed per
            // call, and the other stays 0.
            scaleRatio = min(inputSizeX.toFloat() / srcW, inputSizeY.toFloat() / srcH)
            val newW = scaleRatio * srcW
            val newH = scaleRatio * srcH

            // Calculate the margins used in rect processing
            // landscape
            if (srcW > srcH) {
                // The crop side is the longer edge, so the square covers the whole bitmap on both
                // axes. When the bitmap already matches the input size, cropSize is still set to
                // its longer edge.
                cropSize = srcW
                imageMoveY = (inputSizeY - newH) / 2
            } else {
                cropSize = srcH
                imageMoveX = (inputSizeX - newW) / 2
            }
        }
        Log.d(TAG, "srcW:$srcW, srcH$srcH")
        Log.d(TAG, "imageMoveX:$imageMoveX, imageMoveY:$imageMoveY")
    }

    /**
     * Example: keypoint scores 0.9, 0.6 and 0.3 with the 0.3 one near a kept person give (0.9 +
     * 0.6) / 3 = 0.5; the root is always present, so the map is never empty.
     */
    private fun getInstanceScore(keyPointList: ArrayList<Person>, keyPoints: Map<BodyPart, KeyPoint>): Float {
        var scores = 0f
        for ((key, keyPoint) in keyPoints) {
            if (!withinNmsRadiusOfCorrespondingPoint(
                    keyPointList, keyPoint.y, keyPoint.x, key
                )
            ) {
                scores += keyPoint.score
            }
        }
        return scores / keyPoints.size
    }

    /**
     * Snaps the source to its nearest cell, adds that cell's displacement for this edge, snaps the
     * displaced point, then rebuilds the target from that cell's position times the stride plus
     * the target's offset; the score is the sigmoid of the target's heatmap value there.
     */
    private fun traverseToTargetKeypoint(
        edge: Int, sourceKeyPoint: KeyPoint, targetKeypointId: Int,
        scores: Array<Array<FloatArray>>, offsets: Array<Array<FloatArray>>, displacements: Array<Array<FloatArray>>
    ): KeyPoint {
        val sourceKeypointIndices = getStrideIndexNearPoint(sourceKeyPoint.y, sourceKeyPoint.x)
        val displacement = getDisplacement(edge, sourceKeypointIndices, displacements)
        val displacedPoint = floatArrayOf(
            sourceKeyPoint.y + displacement[0], sourceKeyPoint.x + displacement[1]
        )
        var targetKeypoint = displacedPoint
        val targetKeypointIndices = getStrideIndexNearPoint(targetKeypoint[0], targetKeypoint[1])
        val offsetY = offsets[targetKeypointIndices[0]][targetKeypointIndices[1]][targetKeypointId]
        val offsetX = offsets[targetKeypointIndices[0]][targetKeypointIndices[1]][numParts + targetKeypointId]
        targetKeypoint = floatArrayOf(
            targetKeypointIndices[0] * OUTPUT_STRIDE + offsetY,
            targetKeypointIndices[1] * OUTPUT_STRIDE + offsetX
        )
        val score = sigmoid(
            scores[targetKeypointIndices[0]][targetKeypointIndices[1]][targetKeypointId]
        )

        val keyPoint = KeyPoint()
        keyPoint.bodyPart = bodyParts[targetKeypointId]!!
        keyPoint.score = score
        keyPoint.y = targetKeypoint[0]
        keyPoint.x = targetKeypoint[1]
        return keyPoint
    }

    /**
     * The comparator swaps lhs and rhs, so poll returns the highest score first; each entry
     * records keyPointId, score and the cell's y and x.
     */
    private fun buildPartWithScoreQueue(scores: Array<Array<FloatArray>>): PriorityQueue<Map<String, Any>> {
        // Priority queue in descending order
        val pq = PriorityQueue(
            1,
            Comparator<Map<String, Any>> { lhs: Map<String, Any>, rhs: Map<String, Any> ->
                java.lang.Float.compare(
                    rhs["score"] as Float, lhs["score"] as Float
                )
            })

        for (heatmapY in scores.indices) {
            for (heatmapX in scores[0].indices) {
                for (keypointId in scores[0][0].indices) {
                    val score = sigmoid(scores[heatmapY][heatmapX][keypointId])
                    if (score < THRESHOLD) continue

                    // Only cells no lower than every neighbour for the same part are queued, so
                    // one peak yields one candidate unless neighbours tie exactly.
                    if (scoreIsMaximumInLocalWindow(
                            keypointId,
                            heatmapY, heatmapX, score, scores
                        )
                    ) {
                        val res = HashMap<String, Any>()
                        res["keyPointId"] = keypointId
                        res["score"] = score
                        res["y"] = heatmapY
                        res["x"] = heatmapX
                        pq.add(res)
                    }
                }
            }
        }
        Log.d(TAG, "pq size: ${pq.size}")
        return pq
    }

    /**
     * Uses strict greater-than, so a cell tied with a neighbour still counts as a maximum; because
     * sigmoid is increasing, comparing sigmoids matches comparing raw values.
     */
    private fun scoreIsMaximumInLocalWindow(
        keypointId: Int, heatmapY: Int, heatmapX: Int,
        scores: Float, heatmaps: Array<Array<FloatArray>>
    ): Boolean {
        var localMaximum = true
        val yStart = max(heatmapY - MAX_RADIUS, 0)
        val yEnd = min(heatmapY + MAX_RADIUS + 1, heatmaps.size)
        for (yCurrent in yStart until yEnd) {
            val xStart = max(heatmapX - MAX_RADIUS, 0)
            val xEnd = min(heatmapX + MAX_RADIUS + 1, heatmaps[0].size)
            for (xCurrent in xStart until xEnd) {
                if (sigmoid(heatmaps[yCurrent][xCurrent][keypointId]) > scores) {
                    localMaximum = false
                    break
                }
            }
            if (!localMaximum) {
                break
            }
        }
        return localMaximum
    }

    /**
     * Returns [dy, dx] for one edge at one cell, taking y from channel edge and x from channel
     * edge + numEdges.
     */
    private fun getDisplacement(edge: Int, keypoint: IntArray, displacements: Array<Array<FloatArray>>): FloatArray {
        return floatArrayOf(displacements[keypoint[0]][keypoint[1]][edge], displacements[keypoint[0]][keypoint[1]][edge + numEdges])
    }

    /**
     * Returns false for an empty list, so the first root is always accepted.
     */
    private fun withinNmsRadiusOfCorrespondingPoint(poses: ArrayList<Person>, y: Float, x: Float, keypointId: BodyPart): Boolean {
        return poses.any { pose ->
            pose.keyPoints.containsKey(keypointId) && run {
                val correspondingKeypoint = pose.keyPoints[keypointId]
                val dy = correspondingKeypoint!!.y - y
                val dx = correspondingKeypoint.x - x
                val squaredDistance = dx * dx + dy * dy
                squaredDistance <= SQUARED_NMS_RADIUS
            }
        }
    }

    /**
     * Returns a sigmoid of the input.
     */
    private fun sigmoid(x: Float): Float {
        return (1.0f / (1.0f + exp(-x)))
    }

    /**
     * Scales the cell index by inputSize / edge rather than by the stride: with 513 input rows and
     * 33 heatmap rows, heightEdge is 32 and row 8 maps to 513 * 8 / 32 = 128.25 before the offset
     * is added.
     */
    private fun getImageCoords(keyPoint: Map<String, Any>, offsets: Array<Array<FloatArray>>, heightEdge: Int, widthEdge: Int): FloatArray {
        val heatmapY = (keyPoint["y"] as Int)
        val heatmapX = (keyPoint["x"] as Int)
        val keyPointId = (keyPoint["keyPointId"] as Int)
        val offsetY = offsets[heatmapY][heatmapX][keyPointId]
        val offsetX = offsets[heatmapY][heatmapX][keyPointId + numParts]
        val y = inputSizeY.toFloat() * heatmapY / heightEdge + offsetY
        val x = inputSizeX.toFloat() * heatmapX / widthEdge + offsetX
        return floatArrayOf(y, x)
    }

    /**
     * kotlin.math.round rounds halves to even, so y = 40 gives 2.5 and index 2, y = 41 gives index
     * 3, and y = -5 is clamped to 0.
     */
    private fun getStrideIndexNearPoint(y: Float, x: Float): IntArray {
        var yIdx = round(y.div(OUTPUT_STRIDE)).toInt()
        var xIdx = round(x.div(OUTPUT_STRIDE)).toInt()
        yIdx = when {
            yIdx < 0 -> 0
            yIdx > heightEdge -> heightEdge
            else -> yIdx
        }
        xIdx = when {
            xIdx < 0 -> 0
            xIdx > widthEdge -> widthEdge
            else -> xIdx
        }
        return intArrayOf(yIdx, xIdx)
    }

    /**
     * Both references are nulled after closing, so a second call does nothing.
     */
    override fun close() {
        interpreter?.close()
        interpreter = null
        gpuDelegate?.close()
        gpuDelegate = null

    }

}
