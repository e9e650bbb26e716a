/*
 * Holds one photo's camera and capture metadata in a mutable, Serializable data class with zero,
 * empty or false defaults.
 */
package com.galsanix.sdk.data.bean

import java.io.Serializable

/**
 * Default lists are built fresh for each instance: two zeros for resolution, three for rotation.
 */
data class PhotoMeta(
    var camera_name: String = "",
    var resolution: MutableList<Int> = arrayListOf(0,0),
    var rotation: MutableList<Double> = arrayListOf(0.00,0.00,0.00),
    var focal_length_35mm: Double = 0.0,
    var focal_length: Double = 0.0,
    var aperture: Double = 0.0,
    var orientation: Int = 0,
    var lens_facing_front: Boolean = false
): Serializable
