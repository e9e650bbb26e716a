/*
 * Serializable bundle of app, SDK and device details plus front and side PhotoMeta records;
 * defaults take the OS version and device brand and model from android.os.Build when each instance
 * is built.
 */
package com.galsanix.sdk.data.bean

import android.os.Build
import java.io.Serializable

data class ProfileMeta (
    var app_os: String = "Android",
    var app_os_version: String =  Build.VERSION.RELEASE,
    var app_version: String = "0.0.0.0",
    var sdk_version: String = "4.0.1",
    var device_model: String = "${Build.BRAND} ${Build.MODEL}",
    var calibration_type: String = "null",
    var front: PhotoMeta = PhotoMeta(),
    var side: PhotoMeta = PhotoMeta(),
    var side_arm_mask: Int = 0
    ) : Serializable
