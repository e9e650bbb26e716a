/*
 * Enumerates two camera modes, SELFIE and HELPER, as plain constants.
 */
package com.galsanix.sdk.domains

enum class CameraMode {
    SELFIE,
    HELPER,
}
