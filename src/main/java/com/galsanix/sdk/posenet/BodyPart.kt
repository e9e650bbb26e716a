package com.galsanix.sdk.posenet

/**
 * The 17 parts PoseNet finds, in the order of the model's heatmap channels (PoseNet uses the
 * ordinal as the channel index).
 */
enum class BodyPart {
    /**
     * Ordinal 0. Reordering the constants changes which channel each part reads.
     */
    NOSE,
    LEFT_EYE,
    RIGHT_EYE,
    LEFT_EAR,
    RIGHT_EAR,
    LEFT_SHOULDER,
    RIGHT_SHOULDER,
    LEFT_ELBOW,
    RIGHT_ELBOW,
    LEFT_WRIST,
    RIGHT_WRIST,
    LEFT_HIP,
    RIGHT_HIP,
    LEFT_KNEE,
    RIGHT_KNEE,
    LEFT_ANKLE,
    RIGHT_ANKLE
}
