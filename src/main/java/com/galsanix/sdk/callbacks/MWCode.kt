/*
 * Defines the integer codes for each SDK validation or readiness outcome, with OK carried as zero.
 */
package com.galsanix.sdk.callbacks

/**
 * SDK內部錯誤判定碼
 */
enum class MWCode(val code:Int) {
    OK(0),
    NAME_EMPTY(91010),
    WEIGHT_INVALID(91012),
    HEIGHT_INVALID(91013),
    GENDER_INVALID(91014),
    FRONT_PHOTO_EMPTY(91015),
    SIDE_PHOTO_EMPTY(91016),
    RESOURCE_NOT_READY(92001)
}
