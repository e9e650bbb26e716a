/*
 * Builds a person mask at the size of the source image. A box around the person, in fractions of
 * the image, is cut out and scaled for the segmentation model. The model's per-pixel scores are
 * reduced to their largest connected region, which is painted into a small bitmap. That bitmap is
 * then stretched over a square around the box on a black full-size bitmap. Front views use the
 * body model only, while side views also paint the arm region gray. Models are built lazily on
 * first use and released by close.
 */
package com.galsanix.sdk.posenet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Point
import android.graphics.RectF
import android.util.Log
import com.galsanix.sdk.res.ResourceUri
import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.min

class Mask(context: Context) : AutoCloseable {
    private val emptyColor = Color.BLACK
    private val bodyColor = Color.WHITE
    private val armColor = Color.parseColor("#B4B4B4")
    /**
     * The lazy delegate is kept as its own field so close can ask whether the model was ever
     * built, since reading bodySegment would build it.
     */
    private val bodySegmentDelegate = lazy {
        Segment(
            context,
            ResourceUri.MODEL_MASK_BODY
        )
    }
    private val bodySegment by bodySegmentDelegate
    private val armSegmentDelegate = lazy {
        Segment(
            context,
            ResourceUri.MODEL_MASK_ARM
        )
    }
    private val armSegment by armSegmentDelegate

    companion object {
        const val TAG = "Mask"
    }

    /**
     * Holds the bitmaps of one masking call: tmpBmp feeds the model, dstBmp receives painted
     * pixels, and resBmp is handed back to the caller.
     */
    class Meta {
        lateinit var tmpBmp: Bitmap
        lateinit var dstBmp: Bitmap
        lateinit var resBmp: Bitmap
        lateinit var resRectF: RectF

        /**
         * Only the intermediates are recycled, so resBmp stays usable after doFront or doSide
         * returns it.
         */
        fun clear() {
            tmpBmp.recycle()
            dstBmp.recycle()
        }
    }

    fun doFront(bitmap: Bitmap, person: Person): Bitmap {
        val meta = getMeta(bitmap, person.convertFrontEdge2RectF())
        setColor(meta.dstBmp, bodySegment.estimate(meta.tmpBmp), bodyColor)
        drawDstBitmap(meta.resBmp, meta.dstBmp, meta.resRectF)
        meta.clear()
        return meta.resBmp
    }

    fun doSide(bitmap: Bitmap, person: Person): Bitmap {
        val meta = getMeta(bitmap, person.convertSideEdge2RectF())
        setColor(meta.dstBmp, bodySegment.estimate(meta.tmpBmp), bodyColor)
        // The arm is painted after the body, so gray replaces white wherever both regions cover a
        // pixel.
        setColor(meta.dstBmp, armSegment.estimate(meta.tmpBmp), armColor)
        drawDstBitmap(meta.resBmp, meta.dstBmp, meta.resRectF)
        meta.clear()
        return meta.resBmp
    }

    /**
     * Example: a 1000x800 image with a box from 0.2 to 0.6 across and 0.1 to 0.9 down gives a
     * 400x640 crop at (200, 80). With a 257x257 input, scale is min(0.6425, 0.4016) = 0.4016. The
     * square is 640 wide, and resRectF is (80, 80, 720, 720).
     */
    private fun getMeta(bitmap: Bitmap, rectF: RectF): Meta {
        val dstW = bodySegment.inputSizeX
        val dstH = bodySegment.inputSizeY
        // 原图
        val srcW = bitmap.width
        val srcH = bitmap.height
        // 矩形
        val rectW = (rectF.right - rectF.left) * srcW
        val rectH = (rectF.bottom - rectF.top) * srcH
        val scaleX = dstW / rectW
        val scaleY = dstH / rectH
        // 匹配尺寸
        val matrix = Matrix()
        // Using the smaller factor keeps the aspect ratio and makes the longer side of the crop
        // match the model input.
        val scale = min(scaleX, scaleY)
        matrix.postScale(scale, scale)
        val left = srcW * rectF.left
        val top = srcH * rectF.top
        val rectMax = max(rectW, rectH)
        Log.d(
            TAG,
            "srcW:$srcW, srcH:$srcH, tmpW:$rectW, tmpH:$rectH"
        )
        Log.d(TAG, "scale:$scale, fromX:$left, fromY:$top")
        val meta = Meta()
        // The shorter side is widened equally on both sides, giving a square of rectMax centred on
        // the box; it may extend past the image edges.
        val newTop = top - (rectMax - rectH) / 2f
        val newLeft = left - (rectMax - rectW) / 2f
        // 1.生成预处理后图片
        meta.tmpBmp = Bitmap.createBitmap(
            bitmap,
            left.toInt(),
            top.toInt(),
            rectW.toInt(),
            rectH.toInt(),
            matrix,
            false
        )
        meta.dstBmp = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888)
        // 2.生成结果图片
        meta.resBmp = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888)
        meta.resRectF = RectF(newLeft, newTop, newLeft + rectMax, newTop + rectMax)
        return meta
    }

    /**
     * Labels written by bfs start at 11 and so fail this test, which lets a labelled cell act as
     * already visited.
     */
    private fun isIsland(value: Float): Boolean {
        return value > 0.5 && value <= 1.0
    }

    // Flood-fills the island at (x, y) with the given label and returns its area
    private fun bfs(array: Array<Array<FloatArray>>, x: Int, y: Int, number: Float): Int {
        // Each cell is relabelled when queued, not when polled, so no cell is queued or counted
        // twice; neighbours are the four orthogonal cells only.
        array[x][y][0] = number
        var count = 1
        val queue: ArrayDeque<Point> = ArrayDeque()
        queue.add(
            Point(
                x,
                y
            )
        )
        while (!queue.isEmpty()) {
            val point = queue.poll()
            point ?: continue
            val ns = listOf<Point>(
                Point(point.x - 1, point.y),
                Point(point.x + 1, point.y),
                Point(point.x, point.y - 1),
                Point(point.x, point.y + 1)
            )
            for (n in ns) {
                if (n.x < 0 || n.x >= array.size ||
                    n.y < 0 || n.y >= array[0].size
                ) {
                    continue
                }
                if (isIsland(array[n.x][n.y][0])) {
                    array[n.x][n.y][0] = number
                    count++
                    queue.add(
                        Point(
                            n.x,
                            n.y
                        )
                    )
                }
            }
        }
        return count
    }

    // Labels every island starting above 10 and returns the label of the largest one
    private fun findLargestIsland(array: Array<Array<FloatArray>>): Float {
        var count = 0
        // The first island gets label 11. If no island exists, 10 is returned, which is never
        // assigned as a label. The strict comparison keeps the earliest of equally large islands.
        var number = 10f
        var max = number
        for (i in array.indices) {
            for (j in array[i].indices) {
                if (isIsland(array[i][j][0])) {
                    number++
                    val res = bfs(
                        array, i, j,
                        number
                    )
                    if (count < res) {
                        Log.d(TAG, "maxIdx: $number, maxArea: $res")
                        count = res
                        max = number
                    }
                }
            }
        }
        return max
    }

    private fun drawDstBitmap(resBmp: Bitmap, dstBmp: Bitmap, resRectF: RectF) {
        resBmp.eraseColor(emptyColor)
        val resCanvas = Canvas(resBmp)
        // Filtering smooths the stretched mask, so edges take in-between gray values rather than
        // pure black or white.
        resCanvas.drawFilter = PaintFlagsDrawFilter(
            0,
            Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        )
        val paint = Paint()
        paint.isAntiAlias = true
        paint.color = emptyColor
        resCanvas.drawBitmap(dstBmp, null, resRectF, paint)
    }

    private fun setColor(dstBmp: Bitmap, seg: Array<Array<FloatArray>>, color: Int) {
        val number = findLargestIsland(seg)
        for (i in seg.indices) {
            for (j in seg[i].indices) {
                // Exact equality works because labels are whole numbers. The first index is the
                // row, so it becomes the y argument of setPixel.
                if (seg[i][j][0] == number) {
                    dstBmp.setPixel(j, i, color)
                }
            }
        }
    }

    override fun close() {
        if (bodySegmentDelegate.isInitialized()) {
            bodySegment.close()
        }
        if (armSegmentDelegate.isInitialized()) {
            armSegment.close()
        }
    }
}
