/*
 * Holds one detected person's body key points in frame pixel coordinates, together with the frame
 * size and a margin (moveX, moveY) taken off each side to leave a content area. Posture checks,
 * arm angles and crop boxes are all derived from those points. Every check reads coordinates
 * through getX/getY, so a missing joint quietly counts as 0 instead of raising an error. Callers
 * must set sizeX/sizeY and the margins before filling keyPoints, either directly or through
 * setKeyPoints from a Joints object; toJoints turns the points back into a Joints scaled to a
 * target size. Most checks log their inputs when they fail.
 */
package com.galsanix.sdk.posenet

import android.graphics.RectF
import android.opengl.Matrix
import android.util.Log
import com.galsanix.sdk.data.bean.Joints
import com.galsanix.sdk.utils.StringUtils
import java.lang.reflect.Field
import kotlin.math.abs

/** A detected person and its key points */
class Person {

    /**
     * The person key points as well as their confidence score.
     */
    var keyPoints = mutableMapOf<BodyPart, KeyPoint>()

    var baseBodyPart = BodyPart.NOSE

    /**
     * Margin removed from both sides of the frame, so the content width is sizeX - 2 * moveX; with
     * sizeX 640 and moveX 80 the content is 480 wide, and a point at x = 200 sits at 120 inside
     * it.
     */
    var moveX = 0f
    var moveY = 0f

    /**
     * The sizeX value of person's original picture.
     */
    var sizeX = 0

    /**
     * The sizeY value of person's original picture.
     */
    var sizeY = 0

    /**
     * The overall confidence score of this person
     */
    var score = 0f

    /**
     * Counts entries only, so more than 8 key points means at least 9 parts are present, but it
     * does not check which parts they are.
     */
    fun isValid(): Boolean {
        return keyPoints.size > 8  && score > 0.5
                && sizeX > 0 && sizeY > 0
    }

    fun isHeightEnough(): Boolean {
        // Raw pixel span from nose to right ankle; it is positive only when the ankle has the
        // larger y, and a missing ankle reads as 0.
        val height = this.getY(BodyPart.RIGHT_ANKLE) - this.getY(BodyPart.NOSE)
        // The span is compared with the content height: with sizeY 800 and moveY 100 the content
        // is 600 tall, so the span must exceed 150.
        val isHeightEnough = height / (sizeY - moveY * 2) > 0.25

        if (!isHeightEnough) {
            Log.d(TAG, "isHeightEnough Height: $height")
        }
        return isHeightEnough
    }

    fun isFaceRight(): Boolean {
        // A missing nose reads as 0, so this returns false whenever a right shoulder is present.
        return this.getX(BodyPart.NOSE) > this.getX(BodyPart.RIGHT_SHOULDER)
    }

    fun isSideFaceRight(): Boolean {
        val rEarX = this.getX(BodyPart.RIGHT_EAR)
        val lEarX = this.getX(BodyPart.LEFT_EAR)
        val noseX = this.getX(BodyPart.NOSE)
        // && binds tighter than ||, so a left ear at x 0 (absent) passes on its own; otherwise the
        // nose must lie right of both ears, e.g. ears at 100 and 120 with the nose at 130 gives
        // true.
        val isSideFaceRight = lEarX == 0f || noseX > rEarX && noseX > lEarX
        if (!isSideFaceRight) {
            Log.d(TAG, "isSideFaceRight rEarX, $rEarX, lEarX, $lEarX, noseX, $noseX")
        }
        return isSideFaceRight
    }

    fun isSideFaceLeft(): Boolean {
        val rEarX = this.getX(BodyPart.RIGHT_EAR)
        val lEarX = this.getX(BodyPart.LEFT_EAR)
        val noseX = this.getX(BodyPart.NOSE)
        // Mirror of isSideFaceRight: a right ear at x 0 passes alone; otherwise the nose must lie
        // left of both ears.
        val isSideFaceLeft = rEarX == 0f || noseX < rEarX && noseX < lEarX
        if (!isSideFaceLeft) {
            Log.d(TAG, "isSideFaceLeft rEarX, $rEarX, lEarX, $lEarX, noseX, $noseX")
        }
        return isSideFaceLeft
    }

    fun isFaceLeft(): Boolean {
        return this.getX(BodyPart.NOSE) < this.getX(BodyPart.LEFT_SHOULDER)
    }

    fun isFrontFace(): Boolean {
        val rEarX = this.getX(BodyPart.RIGHT_EAR)
        val lEarX = this.getX(BodyPart.LEFT_EAR)
        val noseX = this.getX(BodyPart.NOSE)
        // Requires the ordering right ear ≤ nose ≤ left ear, inclusive at both ends, so the
        // mirrored ordering fails.
        val isFrontFace = rEarX <= noseX && noseX <= lEarX
        if (!isFrontFace) {
            Log.d(TAG, "isFrontFace rEarX, $rEarX, lEarX, $lEarX, noseX, $noseX")
        }
        return isFrontFace
    }

    fun isFrontStand(): Boolean {
        val elbowW = this.getX(BodyPart.LEFT_ELBOW) - this.getX(BodyPart.RIGHT_ELBOW)
        val bodyH = this.getY(BodyPart.RIGHT_HIP) - this.getY(BodyPart.RIGHT_SHOULDER)
        // Elbow spread relative to torso height; elbowW 170 over bodyH 200 gives exactly 0.85,
        // which is not above the limit, so the result is false. With bodyH 0 the float division
        // gives Infinity (true) or NaN (false).
        val isFront = (elbowW / bodyH) > 0.85
        if (!isFront) {
            Log.d(TAG, "isFrontStand elbowW, $elbowW, bodyH, $bodyH")
        }
        return isFront
    }

    fun isSideStand(): Boolean {
        val lShoulderX = this.getX(BodyPart.LEFT_SHOULDER)
        val rShoulderX = this.getX(BodyPart.RIGHT_SHOULDER)

        val shoulderW = lShoulderX - rShoulderX
        val rShoulderY = this.getY(BodyPart.RIGHT_SHOULDER)
        val rHipY = this.getY(BodyPart.RIGHT_HIP)
        val bodyH = rHipY - rShoulderY
        // Narrow shoulders against torso height mean a side view: 60 / 200 = 0.3 passes. A
        // negative width, with the left shoulder left of the right one, also passes.
        val isSide = (shoulderW / bodyH) < 0.4f
        if (!isSide) {
            Log.d(TAG, "isSideStand lShoulderX: $lShoulderX, rShoulderX: $rShoulderX")
            Log.d(TAG, "isSideStand shoulderW: $shoulderW, bodyH: $bodyH")
        }
        return isSide
    }

    fun isArmDown(): Boolean {
        val rWristY = this.getY(BodyPart.RIGHT_WRIST)
        val rHipY = this.getY(BodyPart.RIGHT_HIP)
        val lHipY = this.getY(BodyPart.LEFT_HIP)
        val lWristY = this.getY(BodyPart.LEFT_WRIST)
        // Compares raw pixel y with 90% of hip y and ignores moveY, so the tolerance grows with
        // position: a hip at 500 needs a wrist below 450.
        val isArmDown = rWristY > rHipY * 0.9f && lWristY > lHipY * 0.9f
        if (!isArmDown) {
            Log.d(TAG, "isArmDown rHipY, $rHipY, rWristY, $rWristY")
            Log.d(TAG, "isArmDown lHipY, $lHipY, lWristY, $lWristY")
        }
        return isArmDown
    }

    fun isCenter(): Boolean {
        // Shadows the field with the content height, so the three ratios below fall in 0..1 inside
        // the content area. With content 600 and moveY 100, a nose at 250 gives 0.25 and passes,
        // while an ankle at 700 gives 1.0 and fails.
        val sizeY = this.sizeY - moveY * 2
        val noseY = (this.getY(BodyPart.NOSE) - moveY) / sizeY
        val rAnkleY = (this.getY(BodyPart.RIGHT_ANKLE) - moveY) / sizeY
        val lAnkleY = (this.getY(BodyPart.LEFT_ANKLE) - moveY) / sizeY
        val isCenter = (rAnkleY < 0.9f) && (lAnkleY < 0.9f) && (noseY > 0.15f)
        if (!isCenter) {
            Log.d(TAG, "isCenter noseY: $noseY, rAnkleY: $rAnkleY, lAnkleY: $lAnkleY")
        }
        return isCenter
    }

    fun isMiddle(): Boolean {
        // Nose in the central 0.3–0.7 band of the content width, right wrist beyond 0.1 and left
        // wrist short of 0.9.
        val sizeX = this.sizeX - moveX * 2
        val noseX = (this.getX(BodyPart.NOSE) - moveX) / sizeX
        val rWristX = (this.getX(BodyPart.RIGHT_WRIST) - moveX) / sizeX
        val lWristX = (this.getX(BodyPart.LEFT_WRIST) - moveX) / sizeX

        val isMiddle = 0.3f <= noseX && noseX <= 0.7f
                && (rWristX > 0.1f) && (lWristX < 0.9f)
        if (!isMiddle) {
            Log.d(TAG, "isMiddle noseX: $noseX, lWristX: $lWristX, rWristX: $rWristX")
        }
        return isMiddle
    }

    fun getHeight(): Float {
        return this.getY(BodyPart.RIGHT_ANKLE) - this.getY(BodyPart.NOSE)
    }

    fun getMiddleSpace(): Float {
        val rRearX = this.getX(BodyPart.RIGHT_SHOULDER)
        val lRearX = this.getX(BodyPart.LEFT_SHOULDER)
        // Equals half the frame width minus the shoulder midpoint, i.e. how far that midpoint is
        // from the frame centre, using the full frame rather than the content area: sizeX 640 with
        // shoulders at 280 and 400 gives -20, returned as 20.
        val shoulderWidth = (sizeX - (rRearX + lRearX)) / 2
        Log.d(TAG, "Shoulder middle: $shoulderWidth")
        return kotlin.math.abs(shoulderWidth)
    }

    /**
     * Angle in degrees (0–180) between the torso axis, from the shoulder midpoint to the hip
     * midpoint, and the left upper arm, from the shoulder to the elbow; an arm along the body
     * gives near 0 and a horizontal arm about 90.
     */
    fun leftArmDegree(): Double {
        val sMidX = this.getShouldMiddleX()
        val sMidY = this.getShouldMiddleY()
        val hMidX = this.getHipMiddleX()
        val hMidY = this.getHipMiddleY()

        val x = hMidX - sMidX
        val y = hMidY - sMidY
        val cX = this.getX(BodyPart.LEFT_SHOULDER)
        val cY = this.getY(BodyPart.LEFT_SHOULDER)

        val pX = this.getX(BodyPart.LEFT_ELBOW)
        val pY = this.getY(BodyPart.LEFT_ELBOW)
        val qX = pX - cX
        val qY = pY - cY
        val degree = this.getDegree(x, y, qX, qY)

        Log.d(TAG, "$x, $y, $qX, $qY, lArm degree: $degree")

        return degree
    }

    /**
     * Same computation as leftArmDegree, using the right shoulder and elbow.
     */
    fun rightArmDegree(): Double {
        val sMidX = this.getShouldMiddleX()
        val sMidY = this.getShouldMiddleY()
        val hMidX = this.getHipMiddleX()
        val hMidY = this.getHipMiddleY()

        val x = hMidX - sMidX
        val y = hMidY - sMidY
        val cX = this.getX(BodyPart.RIGHT_SHOULDER)
        val cY = this.getY(BodyPart.RIGHT_SHOULDER)

        val pX = this.getX(BodyPart.RIGHT_ELBOW)
        val pY = this.getY(BodyPart.RIGHT_ELBOW)
        val qX = pX - cX
        val qY = pY - cY
        val degree = this.getDegree(x, y, qX, qY)

        Log.d(TAG, "$x, $y, $qX, $qY, rArm degree: $degree")

        return degree
    }

    fun convertSideEdge2RectF(): RectF {
        // All values are shifted into content coordinates. The nose is the head reference, and the
        // top is pushed up by 1.5 times the nose-to-shoulder gap.
        val headTop = this.getY(BodyPart.NOSE) - moveY
        val shoulderMin = this.getY(BodyPart.RIGHT_SHOULDER) - moveY - headTop
        val rAnkleY = this.getY(BodyPart.RIGHT_ANKLE) - moveY
        // The margin is subtracted on the next line instead, so legsMin is still the knee-to-ankle
        // length.
        val rKneeY = this.getY(BodyPart.RIGHT_KNEE)
        val legsMin = rAnkleY - (rKneeY - moveY)
        val chestCenterX = this.getX(BodyPart.RIGHT_HIP) - moveX
        val maxWidth = rAnkleY - headTop

        val contentWidth = sizeX - moveX * 2
        val contentHeight = sizeY - moveY * 2

        val bbox = RectF()
        // The box is half the nose-to-ankle height wide, centred on the right hip, clamped, then
        // normalised: hip 240 and height 400 give 140..340, which over a width of 480 becomes
        // 0.29..0.71.
        bbox.left = maxOf(0f, chestCenterX - maxWidth * 0.25f) / contentWidth
        bbox.top  = maxOf(0f, headTop - shoulderMin * 1.5f) / contentHeight
        bbox.right = minOf(contentWidth, chestCenterX + maxWidth * 0.25f) / contentWidth
        // Bottom extends below the ankle by 0.75 of the shin length, capped at the content height.
        bbox.bottom = minOf(contentHeight, rAnkleY + legsMin * 0.75f) / contentHeight
        Log.d(TAG, "SideEdge2RectF: ${bbox.left}, ${bbox.top}, ${bbox.right}, ${bbox.bottom}")

        return bbox
    }

    fun convertFrontEdge2RectF(): RectF {
        val headTop = this.getY(BodyPart.NOSE) - moveY
        val rKneeY = this.getY(BodyPart.RIGHT_KNEE) - moveY
        val rAnkleY = this.getY(BodyPart.RIGHT_ANKLE) - moveY
        val legsMin = rAnkleY - rKneeY
        val shoulderMin = this.getY(BodyPart.RIGHT_SHOULDER) - moveY - headTop
        val rShoulderX = this.getX(BodyPart.RIGHT_SHOULDER) - moveX
        val rElbowX = this.getX(BodyPart.RIGHT_ELBOW) - moveX
        val rArmMin = rShoulderX - rElbowX
        val rHandMinX = this.getX(BodyPart.RIGHT_WRIST) - moveX
        // Takes whichever lies further left: the right wrist, or a point one upper-arm length
        // beyond the right elbow; the box then extends another 1.5 arm lengths from there.
        val lastLeft = minOf(rElbowX - rArmMin, rHandMinX)
        val lShoulderX = this.getX(BodyPart.LEFT_SHOULDER) - moveX
        val lElbowX = this.getX(BodyPart.LEFT_ELBOW) - moveX
        val lArmMin = lElbowX - lShoulderX
        val lHandMinX = this.getX(BodyPart.LEFT_WRIST) - moveX
        // Mirror on the left side, taking whichever of the two candidates lies further right.
        val lastRight = maxOf(lElbowX + lArmMin, lHandMinX)

        val contentWidth = sizeX - moveX * 2
        val contentHeight = (sizeY - moveY * 2)

        val bbox = RectF()
        bbox.left = maxOf(0f, lastLeft - rArmMin * 1.5f) / contentWidth
        bbox.top  = maxOf(0f, headTop - shoulderMin * 1.6f) / contentHeight
        bbox.right = minOf(contentWidth, lastRight + lArmMin * 1.5f) / contentWidth
        bbox.bottom = minOf(rAnkleY + legsMin * 0.85f, contentHeight) / contentHeight
        Log.d(TAG, "FrontEdge2RectF: ${bbox.left}, ${bbox.top}, ${bbox.right}, ${bbox.bottom}")

        return bbox
    }

    fun legsApartRatio(): Float {
        val cX = this.getX(BodyPart.LEFT_SHOULDER) - this.getX(BodyPart.RIGHT_SHOULDER)
        val cY = this.getY(BodyPart.LEFT_SHOULDER) - this.getY(BodyPart.RIGHT_SHOULDER)
        // Matrix.length gives the Euclidean length of the vector, so this is the distance between
        // the shoulders.
        val shoulderLen = Matrix.length(cX, cY, 0f)

        val legsX = this.getX(BodyPart.LEFT_ANKLE) - this.getX(BodyPart.RIGHT_ANKLE)
        val legsY = this.getY(BodyPart.LEFT_ANKLE) - this.getY(BodyPart.RIGHT_ANKLE)
        val legsLen = Matrix.length(legsX, legsY, 0f)
        // Shoulders 100 apart and ankles 150 apart give 1.5; a zero shoulder distance yields
        // Infinity or NaN.
        return legsLen / shoulderLen
    }

    /**
     * A missing part yields 0, which every check and box above treats as a real coordinate.
     */
    private fun getX(bodyPart: BodyPart): Float {
        val x: Float = keyPoints[bodyPart]?.x ?: return 0f
        return x
    }

    private fun getY(bodyPart: BodyPart): Float {
        val y: Float = keyPoints[bodyPart]?.y ?: return 0f
        return y
    }

    /**
     * The midpoint helpers average the two sides; a missing side counts as 0 and halves the
     * result.
     */
    private fun getShouldMiddleX(): Float {
        val rShoulderX = getX(BodyPart.RIGHT_SHOULDER)
        val lShoulderX = getX(BodyPart.LEFT_SHOULDER)
        val sMidX = 0.5f * rShoulderX + 0.5f * lShoulderX

        return sMidX
    }

    private fun getShouldMiddleY(): Float {
        val rShoulderY = getY(BodyPart.RIGHT_SHOULDER)
        val lShoulderY = getY(BodyPart.LEFT_SHOULDER)
        val sMidY = 0.5f * rShoulderY + 0.5f * lShoulderY

        return sMidY
    }

    private fun getHipMiddleX(): Float {
        val rHipX = getX(BodyPart.RIGHT_HIP)
        val lHipX = getX(BodyPart.LEFT_HIP)
        val hMidX = 0.5f * rHipX + 0.5f * lHipX

        return hMidX
    }

    private fun getHipMiddleY(): Float {
        val rHipY = getY(BodyPart.RIGHT_HIP)
        val lHipY = getY(BodyPart.LEFT_HIP)
        val hMidY = 0.5f * rHipY + 0.5f * lHipY

        return hMidY
    }

    // 将各关键点转换为相对左上角、按目标尺寸缩放的 xy 坐标
    fun toJoints(sizeX: Int, sizeY: Int): Joints {
        // Maps the content area onto the target size, using the fields rather than the shadowing
        // parameters for the divisor: content 480 to target 240 gives a scale of 0.5.
        val scaleX = sizeX / (this.sizeX - moveX * 2)
        val scaleY = sizeY / (this.sizeY - moveY * 2)
        val joints = Joints()

        keyPoints.forEach{
            val x = (it.value.x - moveX) * scaleX
            val y = (it.value.y - moveY) * scaleY

            // Looks up the Joints field named by StringUtils.toHump of the part name; a part with
            // no matching field throws NoSuchFieldException. Each value is stored as [x, y, 1]
            // with negatives clamped to 0.
            val field: Field = joints.javaClass.getDeclaredField(StringUtils.toHump(it.key.name))
            field.isAccessible = true
            field[joints] = arrayOf((if (x > 0f) x else 0f), (if (y > 0f) y else 0f), 1f).asList()
        }

        return joints
    }

    /**
     * Overwrites an entry for every BodyPart with score 1. When isXY is set, the lists hold pixel
     * positions; otherwise they hold fractions that are multiplied by sizeX/sizeY, so the sizes
     * must be set first. In both cases the margin is removed and the scale applied: 0.5 with sizeX
     * 640, moveX 80 and scale 1 gives 240. A list with fewer than two values throws
     * IndexOutOfBoundsException.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun setKeyPoints(joints: Joints, scale: Float, isXY: Boolean) {
        Log.d(TAG, "sizeX: $sizeX, sizeY: $sizeY, moveX: $moveX, moveY: $moveY")
        for (bodyPart in BodyPart.values()) {
            val key = StringUtils.toHump(bodyPart.name)
            val field: Field = joints.javaClass.getDeclaredField(key)
            field.isAccessible = true
            val pointList = field.get(joints) as List<Float>
            var x = 0f
            var y = 0f
            if (isXY) {
                x = (pointList[0] - moveX) * scale
                y = (pointList[1] - moveY) * scale
            } else {
                x = (pointList[0] * sizeX - moveX) * scale
                y = (pointList[1] * sizeY - moveY) * scale
            }
            Log.d(TAG, "$key, $x, $y")

            keyPoints[bodyPart] = KeyPoint().apply {
                this.bodyPart = bodyPart
                this.score = 1f
                this.x = if (x > 0f) x else 0f
                this.y = if (y > 0f) y else 0f
            }
        }
    }

    /**
     * Angle from the dot product divided by the product of the lengths, passed through acos; a
     * zero-length vector, or rounding that pushes cos above 1, gives NaN.
     */
    private fun getDegree(pX: Float, pY: Float, qX: Float, qY: Float): Double {
        val cos = (pX*qX + pY*qY) / (Math.sqrt((pX*pX + pY*pY).toDouble()).toFloat()
                * Math.sqrt((qX*qX + qY*qY).toDouble()).toFloat())
        val radian = Math.acos(cos.toDouble()).toFloat()

        return Math.toDegrees(radian.toDouble())
    }

    private fun getDistance(pX: Float, pY: Float, qX: Float, qY: Float): Float {
        val distanceX = abs(qX - pX)
        val distanceY = abs(qY - pY)
        val hypotenuse = Math.sqrt((distanceX * distanceX + distanceY * distanceY).toDouble()).toFloat()

        return hypotenuse
    }


    companion object {
        const val TAG: String = "Person"
    }
}
