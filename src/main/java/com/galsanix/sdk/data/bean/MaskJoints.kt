/*
 * Pairs two poses, front and side, each defaulting to all-zero Joints.
 */
package com.galsanix.sdk.data.bean

import java.io.Serializable

data class MaskJoints(
    var front: Joints = Joints(),
    var side: Joints = Joints()
): Serializable
