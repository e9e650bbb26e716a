/*
 * Holds one pose as seventeen named body points, each a mutable list of three floats that starts
 * at zero, so a default instance is complete and Java-serializable with no input.
 */
package com.galsanix.sdk.data.bean

import java.io.Serializable

/**
 * As a data class, equality compares list contents, but copy() is shallow: a copy shares each
 * point's list with the original, so in-place edits show in both; nothing keeps reassigned lists
 * at three entries.
 */
data class Joints(
    var nose: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var leftEye: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var rightEye: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var leftEar: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var rightEar: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var leftShoulder: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var rightShoulder: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var leftElbow: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var rightElbow: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var leftWrist: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var rightWrist: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var leftHip: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var rightHip: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var leftKnee: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var rightKnee: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var leftAnkle: MutableList<Float> = mutableListOf(0f, 0f, 0f),
    var rightAnkle: MutableList<Float> = mutableListOf(0f, 0f, 0f)
): Serializable
