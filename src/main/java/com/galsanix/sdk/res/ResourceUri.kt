/*
 * Lists every resource the SDK needs, each name mapped to its expected size in bytes.
 * DownloadService and ResHelper treat a local file as present only when its length equals this
 * value. A wrong size here makes the file download again on every service start and keeps the
 * resources reported as not ready.
 */
package com.galsanix.sdk.res

/**
 * Names double as local file names without extension and as the base of remote paths: a model is
 * fetched from res/pose-net-model-android/<name>.tflite, an audio file from
 * res/pose-net-mp3-android/<name>.mp3.
 */
object ResourceUri {
    // file name
    const val MODEL_POSENET = "model075_stride16_size513_float_16"
    const val MODEL_MASK_BODY = "mobile_seg_20220128_dynamic_range"
    const val MODEL_MASK_ARM = "mobile_arm_seg_20220401_dynamic_range"

    // file size
    val tfMap = mapOf(
        MODEL_POSENET to 2543728,
        MODEL_MASK_BODY to 2469056,
        MODEL_MASK_ARM to 2469056
    )

    /**
     * On a retry, membership in tfMap decides the path, so any name not in tfMap is fetched as an
     * mp3.
     */
    val audioMapZh: Map<String, Int> = mapOf(
        "front_tips_zh" to 176822,
        "side_tips_zh" to 147983,
        "cross_hair_tips_zh" to 94902,
        "cross_hair_overlap_zh" to 93273,
        "near_camera_zh" to 32208,
        "away_camera_zh" to 30118,
        "arm_low_zh" to 52688,
        "arm_high_zh" to 56032,
        "arm_side_zh" to 58539,
        "arm_drooped_zh" to 45583,
        "look_ahead_zh" to 35552,
        "look_camera_zh" to 42239,
        "person_inside_zh" to 58957,
        "leg_apart_zh" to 40985,
        "leg_closed_zh" to 53106,
        "stand_front_zh" to 29282,
        "stand_side_zh" to 70242,
        "take_complete_zh" to 27610,
        "front_complete_zh" to 20505,
        "side_complete_zh" to 21341,
        "keep_pose_zh" to 28446,
    )
    val audioMapEn: Map<String, Int> = mapOf(
        "front_tips_en" to 28675,
        "side_tips_en" to 28571,
        "cross_hair_tips_en" to 16867,
        "cross_hair_overlap_en" to 58620,
        "near_camera_en" to 6209,
        "away_camera_en" to 6210,
        "arm_low_en" to 10703,
        "arm_high_en" to 9135,
        "arm_side_en" to 13001,
        "arm_drooped_en" to 9345,
        "look_ahead_en" to 4747,
        "look_camera_en" to 6210,
        "person_inside_en" to 9030,
        "leg_apart_en" to 8718,
        "leg_closed_en" to 8718,
        "stand_front_en" to 6837,
        "stand_side_en" to 10493,
        "take_complete_en" to 3284,
        "front_complete_en" to 5583,
        "side_complete_en" to 5896,
        "keep_pose_en" to 6105,
    )
}
