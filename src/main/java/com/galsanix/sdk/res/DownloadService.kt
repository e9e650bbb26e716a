package com.galsanix.sdk.res

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.galsanix.sdk.GalsaNix
import com.galsanix.sdk.MWConstants
import com.galsanix.sdk.api.EPWebservice
import com.galsanix.sdk.api.EndPoint
import com.galsanix.sdk.utils.FileUtils
import java.io.File
import java.io.FileOutputStream
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Downloads missing model and audio files, retries failures, and stops itself once nothing is
 * pending.
 */
class DownloadService : Service(), Callback<ResponseBody> {
    companion object {
        const val TAG = "DownloadService"

        /**
         * Set in onCreate and cleared in onDestroy; ResHelper reads it to avoid starting the
         * service twice.
         */
        var isNotRunning = true // *check* ensure the service is running only ONE instance
    }

    private lateinit var folder: String
    private lateinit var webserviceDef: EPWebservice
    private lateinit var webserviceBak: EPWebservice

    /**
     * A name leaves this list after it is saved, after its save fails or after its last retry
     * fails; when it is empty the service stops, and the resources are marked ready if every file
     * is in place.
     */
    private val resList = ArrayList<String>() // file list which haven't been downloaded yet

    private fun download(name: String, times: Int, path: String) {
        Log.d(TAG, "downloading: $times $path")
        // odd attempts use the main service, even attempts the backup one
        if(times % 2 == 1)
            webserviceDef.download(name, times, path).enqueue(this)
        else
            webserviceBak.download(name, times, path).enqueue(this)
    }

    private fun getModelUri(name: String): String {
        return "res/pose-net-model-android/$name.tflite"
    }

    private fun getMp3Uri(name: String): String {
        return "res/pose-net-mp3-android/$name.mp3"
    }

    private fun isNotExists(name: String, size: Int): Boolean {
        val file = File(folder + name)
        // A file whose length differs from the expected size counts as missing, so partial
        // downloads are fetched again.
        return !file.exists() || file.length() != size.toLong()
    }

    private fun saveResource(name: String, body: ResponseBody) {
        val path = folder + name
        try {
            val output = FileOutputStream(path)
            val input = body.byteStream()
            val buffer = ByteArray(1024)
            var len = input.read(buffer)
            while (len != -1) {
                output.write(buffer, 0, len)
                len = input.read(buffer)
            }
            output.flush()
            output.close()
            input.close()
            // The name is removed after a full write; on an exception it is dropped so the service
            // can still finish, and windUp will not signal readiness while the file is missing.
            resList.remove(name)
            Log.d(TAG, "saved: $path")
        } catch (e: Exception) {
            e.printStackTrace()
            resList.remove(name)
        } finally {
            windUp()
        }
    }

    private fun windUp() {
        if(resList.size == 0) {
            // notify that the resources are ready, unless a file is still missing after its tries...
            if(!ResHelper.isNotReady(folder)) GalsaNix.setResourceReady()
            // and give my self a rest...
            stopSelf()
        }
    }

    override fun onBind(intent: Intent): IBinder? { return null }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "create...")
        isNotRunning = false
        // set up webservice...
        val baseUrl = GalsaNix.getResourceBaseUrl() // main resource url
        webserviceDef = EndPoint.getWebservice(baseUrl)
        // Backup is the other region; any main URL that is not the cn one falls back to cn.
        val baseUrlBak = if(baseUrl == MWConstants.RESOURCE_BASE_URL_CN) // the other region serves as the backup
            MWConstants.RESOURCE_BASE_URL_US else MWConstants.RESOURCE_BASE_URL_CN
        webserviceBak = EndPoint.getWebservice(baseUrlBak)
        Log.d(TAG, "baseUrl: $baseUrl")
        // local resource folder
        folder = FileUtils.getFolder(this)
        // compare and check which resource file exists
        for(tf in ResourceUri.tfMap)
            if(isNotExists(tf.key, tf.value)) {
                resList.add(tf.key)
                download(tf.key, 1, getModelUri(tf.key))
            }
        for(audio in ResourceUri.audioMapZh)
            if(isNotExists(audio.key, audio.value)) {
                resList.add(audio.key)
                download(audio.key, 1, getMp3Uri(audio.key))
            }
        for(audio in ResourceUri.audioMapEn)
            if(isNotExists(audio.key, audio.value)) {
                resList.add(audio.key)
                download(audio.key, 1, getMp3Uri(audio.key))
            }
        //*NOTICE* in case all files have been download...
        windUp()
    }

    override fun onDestroy() {
        Log.d(TAG, "destroy...")
        isNotRunning = true
        super.onDestroy()
    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // A non-successful response counts as a failed try.
        if(response.isSuccessful) {
            // name of the resource file
            val name = call.request().header("name") ?: return
            response.body()?.run { saveResource(name, this) }
        } else onFailure(call, HttpException(response))
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        Log.d(TAG, "onFailure: ${call.request().url}")
        t.printStackTrace()
        // name of the resource file
        val name = call.request().headers["name"]
        if(name != null) {
            // number of times it has tried to download...
            val times = call.request().headers["times"]
            if(times != null) {
                // Up to three attempts: after the third failure the file is dropped so the service
                // can still finish.
                if(times.toInt() < 3) { // try to download 3 times at most...
                    // Names not in tfMap are assumed to be audio files.
                    val path = if(ResourceUri.tfMap.containsKey(name)) getModelUri(name) else getMp3Uri(name)
                    download(name, times.toInt() + 1, path)
                } else {
                    resList.remove(name)
                }
            }
        }
        windUp()
    }
}
