/*
 * Gathers a profile's form values, photo and mask references and nested metadata into one mutable,
 * Serializable data class.
 */
package com.galsanix.sdk.data.bean

import java.io.Serializable

/**
 * selfie_mode is text defaulting to "False"; only the six front and side photo and mask fields are
 * nullable, defaulting to null, and serializing requires ProfileMeta and MaskJoints to be
 * Serializable.
 */
data class ProfileForm(
    var name: String = "",
    var fit: String = "regular",
    var gender: String = "",
    var age: Int = 0,
    var unit: String = "cm/kg",
    var measure_config: String = "default",
    var height_guess: Double = 0.0,
    var weight_guess: Double = 0.0,
    var reference: String = "",
    var client_ref: String = "",
    var selfie_mode: String = "False",
    var meta: ProfileMeta = ProfileMeta(),
    var front_mask_path: String? = null,
    var front_photo_path: String? = null,
    var front_photo: String? = null,
    var side_mask_path: String? = null,
    var side_photo_path: String? = null,
    var side_photo: String? = null,
    var app_mask_joints: MaskJoints = MaskJoints()
): Serializable
