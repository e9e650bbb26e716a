/*
 * Custom View that overlays a detected pose as white dots joined by lines. A caller passes a
 * Person to drawJoints, which stores it and schedules a redraw. onDraw then maps each keypoint
 * from the person's sizeX by sizeY frame into view pixels, keeps those that land inside the view,
 * and draws each jointsChain segment whose two ends were kept. Passing null leaves nothing drawn
 * on the next pass.
 */
package com.galsanix.sdk.posenet

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class JointsDrawView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Written by drawJoints and read in onDraw; null means onDraw draws nothing.
     */
    private var person: Person? = null
    private val paint: Paint
    private val jointRadius = 3F
    /**
     * Body-part pairs forming the skeleton; a segment is drawn only when both of its parts were
     * placed on screen in the same pass.
     */
    private val jointsChain = arrayOf(
        arrayOf(BodyPart.LEFT_SHOULDER, BodyPart.LEFT_ELBOW),
        arrayOf(BodyPart.LEFT_ELBOW, BodyPart.LEFT_WRIST),
        arrayOf(BodyPart.LEFT_SHOULDER, BodyPart.LEFT_HIP),
        arrayOf(BodyPart.LEFT_HIP, BodyPart.LEFT_KNEE),
        arrayOf(BodyPart.LEFT_KNEE, BodyPart.LEFT_ANKLE),
        arrayOf(BodyPart.LEFT_SHOULDER, BodyPart.RIGHT_SHOULDER),
        arrayOf(BodyPart.RIGHT_SHOULDER, BodyPart.RIGHT_ELBOW),
        arrayOf(BodyPart.RIGHT_ELBOW, BodyPart.RIGHT_WRIST),
        arrayOf(BodyPart.RIGHT_SHOULDER, BodyPart.RIGHT_HIP),
        arrayOf(BodyPart.RIGHT_HIP, BodyPart.LEFT_HIP),
        arrayOf(BodyPart.RIGHT_HIP, BodyPart.RIGHT_KNEE),
        arrayOf(BodyPart.RIGHT_KNEE, BodyPart.RIGHT_ANKLE)
    )

    fun drawJoints(person: Person?) {
        this.person = person
        // postInvalidate may be called off the UI thread; the actual drawing happens later in
        // onDraw.
        postInvalidate()
    }

    init {
        paint = Paint()
        paint.isAntiAlias = true
        paint.color = Color.WHITE
        paint.strokeWidth = 1F
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        person?.let { person ->
            var scale = 0F
            var diffY = 0F
            var diffX = 0F
            // Scale along the longer view side and center the overflow of the other side
            if (width > height) {
                scale = width / (person.sizeX.toFloat())
                diffY = (person.sizeY * scale - height) / 2
            } else {
                // Example: a 1080x1920 view with a 480x640 frame gives scale 1920/640 = 3 and
                // diffX = (480*3 - 1080)/2 = 180, so keypoint x = 100 maps to 300 - 180 = 120.
                scale = height / (person.sizeY.toFloat())
                diffX = (person.sizeX * scale - width) /2
            }
            // Holds screen positions of only the joints actually drawn, for the line pass below.
            val points = LinkedHashMap<BodyPart, FloatArray>()
            person.keyPoints.let { keyPoints ->
                for (entry in keyPoints) {
                    entry.let { keyPoint ->
                        if (keyPoint.value.x > 0 && keyPoint.value.y > 0) {
                            val x = keyPoint.value.x * scale - diffX
                            val y = keyPoint.value.y * scale - diffY
                            // Points pushed past the view edges by the centering offset are
                            // dropped, which also suppresses every segment attached to them.
                            if (x in 0F..width.toFloat() && y in 0F..height.toFloat()) {
                                canvas.drawCircle(x, y, jointRadius, paint)
                                points[keyPoint.key] = floatArrayOf(x, y)
                            }
                        }
                    }
                }
            }

            for (link in jointsChain) {
                // Both keys were just checked, so the non-null assertions below cannot fail.
                if (points.containsKey(link[0]) && points.containsKey(link[1])) {
                    canvas.drawLine(
                        points[link[0]]!![0],
                        points[link[0]]!![1],
                        points[link[1]]!![0],
                        points[link[1]]!![1],
                        paint
                    )
                }
            }

        }
    }
}
