/*
 * Checks that every model and audio file listed in ResourceUri sits in a folder with its exact
 * expected length, and starts DownloadService when its running flag allows.
 */
package com.galsanix.sdk.res

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File

object ResHelper {
    const val TAG = "ResHelper"

    @JvmStatic
    fun isNotReady(folder: String): Boolean {
        // check model and audio files
        if(fileNotExist(folder, ResourceUri.tfMap)) return true
        if(fileNotExist(folder, ResourceUri.audioMapZh)) return true
        if(fileNotExist(folder, ResourceUri.audioMapEn)) return true
        return false
    }

    private fun fileNotExist(folder: String, map: Map<String, Int>): Boolean {
        for(tf in map) {
            val file = File(folder + tf.key)
            // A wrong length counts as missing, and the first missing file ends the scan with
            // true.
            if(!file.exists() || file.length() != tf.value.toLong()) {
                Log.d(TAG, "$file not exists")
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun startDownload(context: Context) {
        // DownloadService sets this flag to false in onCreate and back to true in onDestroy.
        if(DownloadService.isNotRunning) {
            val intent = Intent(context, DownloadService::class.java)
            context.startService(intent)
        }
    }
}
