/*
 * Receives the persons found in each analyzed camera frame.
 */
package com.galsanix.sdk.camera

import com.galsanix.sdk.posenet.Person

import java.util.ArrayList

interface JointsAnalyzerCallback {
    fun onComplete(persons: ArrayList<Person>)
}
