package com.galsanix.sdk.posenet

/** A body keypoint (a part of the "skeleton" that was estimated). */
class KeyPoint {
    /** The body part corresponding to this keypoint. */
    var bodyPart: BodyPart = BodyPart.NOSE

    /** The position in the original Bitmap coordinate system for this joint. Not modified for scale or flipping. */
    var x: Float = 0f
    /**
     * Zero doubles as "not found": the drawing view ignores points with x or y not above zero.
     */
    var y: Float = 0f

    /** The score for this keypoint. */
    var score: Float = 0f
}
