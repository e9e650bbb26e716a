/*
 * Turns each three-plane YUV camera frame into an upright NV21 buffer, compresses that to JPEG,
 * decodes it into a Bitmap, runs pose estimation on it and passes the detected persons to the
 * callback. analyze copies the planes into byte arrays and picks a rotation routine from
 * rotateDegree and isMirror. Each routine fills the shared nv21Bytes array. Frame size and strides
 * are read from the first frame only, so rotateDegree must be set before frames arrive. A lock
 * keeps analyze and close from overlapping; after close, each frame yields an empty list.
 */
package com.galsanix.sdk.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.util.Log

import com.galsanix.sdk.posenet.Person
import com.galsanix.sdk.posenet.PoseNet

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock

class JointsAnalyzer(
  val context: Context,
  private val callback: JointsAnalyzerCallback
): ImageAnalysis.Analyzer {
 
  /**
   * Only 90, 180 and 270 pick a rotation; any other value copies the frame unrotated.
   */
  var rotateDegree: Int = 0
  var isMirror: Boolean = false
  private var poseNet: PoseNet? = null

  /**
   * Holds the last decoded frame and is replaced on each call; it is null until the first frame.
   */
  var bitmap: Bitmap? = null

  /**
   * Stays 0 until the first frame, which is how analyzeLocked knows to run its one-time setup.
   */
  private var yuvWidth = 0
  private var yuvHeight = 0
  private var bitmapWidth = 0
  private var bitmapHeight = 0
  private var yStride = 0
  /**
   * Counted in packed chroma samples, matching the arrays toByteArray produces.
   */
  private var uStride = 0
  private  var vStride = 0
  private var yBytes: ByteArray? = null
  private  var uBytes: ByteArray? = null
  private  var vBytes: ByteArray? = null
  /**
   * Sized width*height*3/2, with full-size luma followed by interleaved V,U at quarter size; for
   * example, 640x480 gives 460800 bytes.
   */
  private var nv21Bytes: ByteArray? = null

  private val lock = ReentrantLock()

  init {
    poseNet = PoseNet(context)
  }
 
  /**
   * Rewinds first so the whole plane is copied even if the buffer was read before. A plane whose
   * pixels lie pixelStride bytes apart is packed to one byte a pixel.
   */
  private fun toByteArray(buffer: ByteBuffer, pixelStride: Int = 1) : ByteArray{
    buffer.rewind()
    val data = ByteArray(buffer.remaining())
    buffer.get(data)
    return if (pixelStride == 1) data else ByteArray((data.size + pixelStride - 1) / pixelStride) { data[it * pixelStride] }
  }


  /**
   * Copies luma row by row, skipping row padding past yuvWidth, then writes V before U for each
   * chroma sample, the order NV21 uses.
   */
  private fun toNv21() {
    var dstIndex = 0
    for (y in 0 until yuvHeight) {
      for (x in 0 until yuvWidth) {
        nv21Bytes!![dstIndex++] = yBytes!![y * yStride + x]
      }
    }
    
    for (y in 0 until yuvHeight / 2) {
      for (x in 0 until yuvWidth / 2) {
        nv21Bytes!![dstIndex++] = vBytes!![y * vStride + x]
        nv21Bytes!![dstIndex++] = uBytes!![y * uStride + x]
      }
    }
  }

  /**
   * Reverses both row and column order, so width and height stay the same.
   */
  private fun toNv21Degree180() {
    var dstIndex = 0
    for (y in yuvHeight- 1 downTo 0){
      for (x in yuvWidth - 1 downTo 0) {
        nv21Bytes!![dstIndex++] = yBytes!![y * yStride + x]
      }
    }

    for (y in yuvHeight / 2 - 1 downTo 0) {
      for (x in yuvWidth / 2 - 1 downTo 0) {
        nv21Bytes!![dstIndex++] = vBytes!![y * vStride + x]
        nv21Bytes!![dstIndex++] = uBytes!![y * uStride + x]
      }
    }
  }

  /**
   * Reads source columns from the rightmost inward, each top to bottom, so every output row is
   * yuvHeight long.
   */
  private fun toNv21Degree270() {
    var dstIndex = 0
    for (x in yuvWidth - 1 downTo 0) {
      for (y in 0 until yuvHeight) {
        nv21Bytes!![dstIndex++] = yBytes!![y * yStride + x]
      }
    }

    for (x in yuvWidth / 2 - 1 downTo 0) {
      for (y in 0 until yuvHeight / 2) {
        nv21Bytes!![dstIndex++] = vBytes!![y * vStride + x]
        nv21Bytes!![dstIndex++] = uBytes!![y * uStride + x]
      }
    }
  }

  /**
   * 顺时针旋转90度
   */
  private fun toNv21Degree90() {
    // Each output row is one source column read bottom to top; for a 4x2 source, output row 0 is
    // pixel (0,1) and then (0,0).
    var dstIndex = 0
    for (x in 0 until yuvWidth) {
      for (y in yuvHeight - 1 downTo 0) {
        nv21Bytes!![dstIndex++] = yBytes!![y * yStride + x]
      }
    }

    for (x in 0 until yuvWidth / 2) {
      for (y in yuvHeight / 2 - 1 downTo 0) {
        nv21Bytes!![dstIndex++] = vBytes!![y * vStride + x]
        nv21Bytes!![dstIndex++] = uBytes!![y * uStride + x]
      }
    }
  }

  /**
   * Like toNv21Degree270, but each column is read bottom to top, which flips the result
   * horizontally.
   */
  private fun toNv21MirrorDegree270() {
    var dstIndex = 0

    for (x in yuvWidth - 1 downTo 0) {
      for (y in yuvHeight - 1 downTo 0) {
        nv21Bytes!![dstIndex++] = yBytes!![y * yStride + x]
      }
    }

    for (x in yuvWidth / 2 - 1 downTo 0) {
      for (y in yuvHeight / 2 - 1 downTo 0) {
        nv21Bytes!![dstIndex++] = vBytes!![y * vStride + x]
        nv21Bytes!![dstIndex++] = uBytes!![y * uStride + x];
      }
    }
  }

  override fun analyze(image: ImageProxy) {
    lock.lock()
    // The frame is closed in finally even if conversion or estimation throws.
    try { analyzeLocked(image) } finally { lock.unlock(); image.close() }
  }

  private fun analyzeLocked(image: ImageProxy) {
    if (yuvWidth == 0) {
      yuvWidth = image.width
      yuvHeight = image.height
      yStride = image.planes[0].rowStride
      uStride = image.planes[1].rowStride / image.planes[1].pixelStride
      vStride = image.planes[2].rowStride / image.planes[2].pixelStride
      nv21Bytes = ByteArray(yuvWidth * yuvHeight * 3 / 2)
      // For 90 or 270 the output swaps axes, so a 640x480 frame becomes a 480x640 bitmap.
      if (rotateDegree % 180 == 0) {
        bitmapWidth = yuvWidth
        bitmapHeight = yuvHeight
      } else {
        bitmapWidth = yuvHeight
        bitmapHeight = yuvWidth
      }
      Log.d(TAG, "bitmapWidth: ${bitmapWidth}, bitmapHeight: ${bitmapHeight}")
    }

    val yBuffer = image.planes[0].buffer
    // The planes are copied into new arrays for each frame.
    yBytes = toByteArray(yBuffer)
    val uBuffer = image.planes[1].buffer
    uBytes = toByteArray(uBuffer, image.planes[1].pixelStride)
    val vBuffer = image.planes[2].buffer
    vBytes = toByteArray(vBuffer, image.planes[2].pixelStride)

    when(rotateDegree) {
      180 -> {
        toNv21Degree180()
      }
      90 -> {
        toNv21Degree90()
      }
      270 -> {
        if (isMirror) {
          toNv21MirrorDegree270()
        } else {
          toNv21Degree270()
        }
      }
      else -> {
        toNv21()
      }
    }

    // The NV21 buffer is compressed at quality 85 and decoded back, giving a Bitmap the estimator
    // accepts.
    val yuvImage = YuvImage(nv21Bytes, ImageFormat.NV21, bitmapWidth, bitmapHeight, null)
    val jpegOutputStream = ByteArrayOutputStream()
    yuvImage.compressToJpeg(Rect(0, 0, bitmapWidth, bitmapHeight), 85, jpegOutputStream)

    val bitmapImage = BitmapFactory.decodeByteArray(jpegOutputStream.toByteArray(), 0, jpegOutputStream.size())
    this.bitmap = bitmapImage

    // After close(), poseNet is null and the callback still receives an empty list.
    val persons = poseNet?.estimate(bitmapImage!!) ?: arrayListOf<Person>()
    callback.onComplete(persons)
  }

  /**
   * This takes the same lock as analyze, so the estimator is never released during a frame.
   */
  fun close() {
    lock.lock()
    try {
      poseNet?.close()
      poseNet = null
    } finally { lock.unlock() }
  }

  companion object {
    const val TAG = "JointsAnalyzer"
  }
}
