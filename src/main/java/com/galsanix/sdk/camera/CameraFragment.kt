/*
 * Runs a guided photo capture: CameraX preview, still capture and frame analysis are bound to the
 * fragment lifecycle, pose results from JointsAnalyzer arrive in onComplete and are checked on the
 * main thread, and orientation readings arrive in onDataUpdate and decide whether a photo may be
 * taken. A pose that passes its check and holds for over 0.5 seconds while canTakePhoto is true
 * triggers takePhoto, which saves a file and hands the path, resolution, pitch and yaw to the
 * activity-scoped CameraViewModel. A single MediaPlayer plays spoken prompts; canPlayAudio,
 * nextAudio and lastAudio together form a busy flag, a one-slot queue and a repeat filter. windUp
 * moves the view model on once no audio is playing. onCreate must build the view model, sensors
 * and player before onViewCreated sets up the camera, and onResume checks permissions before
 * start.
 */
package com.galsanix.sdk.camera

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.galsanix.sdk.R
import com.galsanix.sdk.databinding.FragmentCameraBinding
import com.galsanix.sdk.domains.CameraMode
import com.galsanix.sdk.posenet.Helper
import com.galsanix.sdk.posenet.Person
import com.galsanix.sdk.sensors.OrientationRecord
import com.galsanix.sdk.sensors.SensorDataModel
import com.galsanix.sdk.utils.FileUtils
import com.galsanix.sdk.utils.LanguageUtils
import com.galsanix.sdk.utils.MWViewUtils

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.ViewModelProvider

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class CameraFragment : Fragment(), JointsAnalyzerCallback, OrientationRecord.OnSensorDataChangeListener {
    companion object {
        private const val TAG = "CameraFragment"

        /**
         * Passed to OrientationRecord.start every time start() runs.
         */
        private const val SENSOR_DELAY_TIME = 30

        /**
         * Reference ratios for aspectRatio; a 1920x1080 screen gives 1.778, which is exactly the
         * 16:9 value.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
    }

    /**
     * Scoped to the host activity, so other fragments of the same activity share this instance and
     * its photo, act and form state.
     */
    internal lateinit var viewModel: CameraViewModel
    private lateinit var orientationRecord: OrientationRecord
    /**
     * Fed by onDataUpdate; its pitch and yaw are stored with each saved photo.
     */
    internal val sensorDataModel = SensorDataModel()

    private lateinit var cameraExecutor: ExecutorService
    /**
     * Stays -1 until the view finder's display is read after layout; displayListener ignores
     * changes to any other display.
     */
    private var displayId: Int = -1
    /**
     * Holds 1 for the back lens and 0 for the front lens; it drives the lens selector, the
     * analyzer rotation and mirroring, the capture metadata and the sensor validity check.
     */
    private var lensFacing: Int = 1 // back lens
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalyzer: ImageAnalysis? = null
    private var camera: Camera? = null
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Lazy, so requireContext is not called before the fragment is attached.
     */
    private val displayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }
    private var mediaPlayer: MediaPlayer? = null
    private lateinit var audioDir: String
    private lateinit var language: String // zh or en
    /**
     * Together with lastPlayedMillis, a request for the same clip within 1000 ms of the last
     * completion is dropped.
     */
    private var lastAudio : String = ""
    /**
     * Holds one pending clip while the player is busy; a newer request replaces it.
     */
    private var nextAudio : String = ""
    /**
     * False from the start of a clip until its completion or error, so unforced requests are
     * queued instead of cutting it off.
     */
    private var canPlayAudio : Boolean = true
    /**
     * In selfie mode checkPose ignores poses until this is true; clear resets it.
     */
    private var beginAudioPlayed = false
    private var lastPlayedMillis = 0L

    private var _fragmentCameraBinding: FragmentCameraBinding? = null
    /**
     * Throws between onDestroyView and the next onCreateView, so callbacks from other threads test
     * _fragmentCameraBinding first.
     */
    private val fragmentCameraBinding get() = _fragmentCameraBinding!!
    private var jointsAnalyzer: JointsAnalyzer? = null

    /**
     * Set only by onDataUpdate from sensor validity; checkPose will not take a photo while it is
     * false.
     */
    private var canTakePhoto = false
    /**
     * Zero means no correct-pose streak; otherwise it holds the time of the first correct frame of
     * the current streak.
     */
    private var postureCorrectMillis : Long = 0
    /**
     * Last wrong-pose code seen, used so a code must occur twice in a row before any feedback is
     * given.
     */
    private var lastCheckRes = 0

    @SuppressLint("MissingPermission")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize our background executor
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Every time the orientation of device changes, update rotation for use cases
        displayManager.registerDisplayListener(displayListener, null)

        // Wait for the views to be properly laid out
        fragmentCameraBinding.viewFinder.post {
            // Keep track of the display in which this view is attached
            displayId = fragmentCameraBinding.viewFinder.display.displayId

            // Build UI controls
            updateCameraUi()

            // Set up the camera and its use cases
            setUpCamera()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding is kept in a nullable field so onDestroyView can drop it.
        _fragmentCameraBinding = FragmentCameraBinding.inflate(inflater, container, false)
        return fragmentCameraBinding.root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // NewInstanceFactory builds CameraViewModel through its no-argument constructor.
        viewModel = ViewModelProvider(requireActivity(), ViewModelProvider.NewInstanceFactory())[CameraViewModel::class.java]
        // This fragment is the listener, so readings arrive in onDataUpdate once start() starts
        // the recorder.
        orientationRecord = OrientationRecord(context, this)

        val context = requireContext()
        audioDir = FileUtils.getFolder(context)
        // The language becomes the suffix of every audio file name, e.g. "person_inside" resolves
        // to audioDir + "person_inside_en".
        language = if (LanguageUtils.isChinese(context)) "zh" else "en"

        // One player serves the whole fragment; its listeners drive the audio queue and windUp.
        initMediaPlayer()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rebind the camera with the updated display metrics
        bindCameraUseCases()
    }

    /**
     * The reference image and title follow viewModel.isFront; the close and shutter listeners are
     * set on every call.
     */
    private fun updateCameraUi() {
        // title & image
        if (viewModel.isFront) {
            fragmentCameraBinding.ivReference.setImageResource(R.drawable.pose_front)
            fragmentCameraBinding.tvTitle.setText(R.string.pose_front)
        } else {
            fragmentCameraBinding.ivReference.setImageResource(R.drawable.pose_side)
            fragmentCameraBinding.tvTitle.setText(R.string.pose_side)
        }

        // always display
        fragmentCameraBinding.ivClose.setOnClickListener {
            // clear runs first so analysis, sensors and queued audio stop before the view model's
            // act changes.
            clear()
            viewModel.setAct(3)
        }

        // show cross hair tips if is not selfie mode
        if (!viewModel.isSelfieMode) {
            fragmentCameraBinding.tvDesc.setText(R.string.pose_cross_hair_tips)
        }
        // The shutter allows a manual capture; onDataUpdate shows it only while the sensor data is
        // valid.
        fragmentCameraBinding.ivShutter.setOnClickListener {
            takePhoto()
        }
    }

    private fun setUpCamera() {
        // The provider arrives asynchronously; the listener runs on the main executor, so
        // bindCameraUseCases may touch views.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        cameraProviderFuture.addListener({
            // CameraProvider
            cameraProvider = cameraProviderFuture.get()

            // Selfie mode takes the front lens only when one exists and otherwise falls back to
            // the back lens; with neither lens the exception is thrown inside the listener.
            lensFacing =
                if (viewModel.cameraInfo.value?.mode == CameraMode.SELFIE && hasFrontCamera()) {
                    0 // front lens
                } else if (hasBackCamera()) {
                    1 // back lens
                } else {
                    throw IllegalStateException("Back camera are unavailable")
                }

            // Build and bind the camera use cases
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /** Returns true if the device has an available back camera. False otherwise */
    private fun hasBackCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) ?: false
    }

    /** Returns true if the device has an available front camera. False otherwise */
    private fun hasFrontCamera(): Boolean {
        return cameraProvider?.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) ?: false
    }

    /** Declare and bind preview and analysis use cases */
    private fun bindCameraUseCases() {

        // Get screen metrics used to setup camera for full screen resolution
        val metrics = Resources.getSystem().displayMetrics
        Log.d(TAG, "Screen metrics: ${metrics.widthPixels} x ${metrics.heightPixels}")

        val screenAspectRatio = aspectRatio(metrics.widthPixels, metrics.heightPixels)
        Log.d(TAG, "Preview aspect ratio: $screenAspectRatio")

        val rotation = fragmentCameraBinding.viewFinder.display.rotation

        // CameraProvider
        val cameraProvider = cameraProvider ?: throw IllegalStateException("Camera initialization failed.")

        // CameraSelector
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // AnalysisUseCase
        jointsAnalyzer = JointsAnalyzer(requireContext(), this@CameraFragment) // Pose
        // Back lens frames get 90 degrees of rotation; front lens frames get 270 degrees and
        // mirroring, both set before the analyzer receives any frame.
        if (lensFacing == 1) {
            jointsAnalyzer!!.rotateDegree = 90
        } else {
            jointsAnalyzer!!.rotateDegree = 270
            jointsAnalyzer!!.isMirror = true
        }

        // Preview
        preview = Preview.Builder()
            // We request aspect ratio but no resolution
            .setTargetAspectRatio(screenAspectRatio)
            // Set initial target rotation, we will have to call this again if rotation changes
            // during the lifecycle of this use case
            .setTargetRotation(rotation)
            .build()

        // ImageCapture
        imageCapture = ImageCapture.Builder()
            // We request aspect ratio but no resolution to match preview config, but letting
            // CameraX optimize for whatever specific resolution best fits our use cases
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .setTargetAspectRatio(screenAspectRatio)
            // Set initial target rotation, we will have to call this again if rotation changes
            // during the lifecycle of this use case
            .setTargetRotation(rotation)
            .build()

        // ImageAnalysis
        imageAnalyzer = ImageAnalysis.Builder()
            // We request aspect ratio but no resolution
            .setTargetAspectRatio(screenAspectRatio)
            // Set initial target rotation, we will have to call this again if rotation changes
            // during the lifecycle of this use case
            .setTargetRotation(rotation)
            .build()

        // Unbinding first prevents use cases from an earlier call staying bound next to the new
        // ones.
        cameraProvider.unbindAll()

        // Bind use cases to camera
        try {
            // Binding to this fragment ties camera start and stop to its lifecycle; a failure is
            // only logged and leaves camera unchanged.
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageCapture, imageAnalyzer
            )
            preview?.setSurfaceProvider(fragmentCameraBinding.viewFinder.surfaceProvider)
            imageAnalyzer?.setAnalyzer(cameraExecutor, jointsAnalyzer!!)
        } catch (exc: Exception) {
            Log.e(TAG, "Use case binding failed", exc)
        }
    }

    /**
     *  [androidx.camera.core.ImageAnalysis.Builder] requires enum value of
     *  [androidx.camera.core.AspectRatio]. Currently it has values of 4:3 & 16:9.
     *
     *  Detecting the most suitable ratio for dimensions provided in @params by counting absolute
     *  of preview ratio to one of the provided values.
     *
     *  @param width - preview width
     *  @param height - preview height
     *  @return suitable aspect ratio
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        // Dividing the longer side by the shorter ignores orientation: 1080x2340 gives 2.167,
        // which is 0.833 from 4:3 and 0.389 from 16:9, so the result is 1; 1536x2048 gives 1.333,
        // so it is 0. A tie goes to 4:3.
        val previewRatio = max(width, height).toDouble() / min(width, height).toDouble()
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return 0 // 4:3
        }
        return 1 // 16:9
    }

    override fun onResume() {
        super.onResume()
        // onPause's clear removed the analyzer, so it is attached again here.
        jointsAnalyzer?.let { imageAnalyzer?.setAnalyzer(cameraExecutor, it) }

        // Request camera permissions
        val permissionArray =
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // Below Android 11 storage write permission is also required; from 11 on only the
                // camera is.
                arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
            else {
                arrayOf<String>(Manifest.permission.CAMERA)
            }
        // start runs only when every permission in the array is granted; otherwise the launcher's
        // callback decides.
        val hasPermission = permissionArray.all{
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
        if (hasPermission) {
            start()
        } else {
            requestMultiplePermissions.launch(permissionArray)
        }
    }

    override fun onPause() {
        // clear stops frame analysis, sensor updates and the pending clip, and resets the
        // begin-audio flag while the fragment is not in front.
        clear()
        super.onPause()
    }

    override fun onDestroyView() {
        // The binding is cleared first, so the onComplete handler, which tests it, skips results
        // that arrive later.
        _fragmentCameraBinding = null
        jointsAnalyzer?.close()
        jointsAnalyzer = null
        mediaPlayer?.release()
        super.onDestroyView()

        // Shut down our background executor
        cameraExecutor.shutdown()

        // Unregister the broadcast receivers and listeners
        displayManager.unregisterDisplayListener(displayListener)
    }

    /**
     * Only the capture and analysis use cases follow rotation changes; with no view the handler
     * returns Unit.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = Unit
        override fun onDisplayRemoved(displayId: Int) = Unit
        override fun onDisplayChanged(displayId: Int) = view?.let { view ->
            if (displayId == this@CameraFragment.displayId) {
                Log.d(TAG, "Rotation changed: ${view.display.rotation}")
                imageCapture?.targetRotation = view.display.rotation
                imageAnalyzer?.targetRotation = view.display.rotation
            }
        } ?: Unit
    }

    /**
     * Registered as a field initializer, so registration happens before the fragment is created,
     * as registerForActivityResult requires.
     */
    private val requestMultiplePermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val ret = ArrayList<Boolean>()
        for (item in result) {
            Log.d(TAG, "${item.key} = ${item.value}")
            ret.add(item.value)
        }
        // all on an empty list is true, so an empty result also calls start; any denial shows a
        // toast and closes the activity.
        if (ret.all{it}) {
            start()
        } else {
            MWViewUtils.toast(requireActivity(), R.string.request_permission)
            requireActivity().finish()
        }
    }

    /**
     * Selfie mode prompts for the cross-hair first and leaves the begin clip to onDataUpdate;
     * other modes play the begin clip at once.
     */
    private fun start() {
        orientationRecord.start(SENSOR_DELAY_TIME)

        if (viewModel.isSelfieMode) {
            playAudio("cross_hair_overlap", false)
        } else {
            playBeginAudio()
        }
    }

    private fun clear() {
        // View changes are posted to the UI thread; the state below is reset on the calling
        // thread.
        requireActivity().runOnUiThread {
            fragmentCameraBinding.ivReference.visibility = View.GONE
            fragmentCameraBinding.layoutBingo.visibility = View.GONE
            fragmentCameraBinding.layoutWrong.visibility = View.GONE
            fragmentCameraBinding.tvTitle.text = ""
            fragmentCameraBinding.jointView.drawJoints(null)
        }
        // Dropping the queued clip keeps a stale prompt from playing after analysis stops.
        nextAudio = ""
        imageAnalyzer?.clearAnalyzer()
        orientationRecord.stop()
        beginAudioPlayed = false
    }

    /**
     * Take a picture and save the image to the app's external files directory
     */
    private fun takePhoto() {
        // clear stops analysis and sensors first, so the pose check cannot start a second capture
        // while this one runs.
        clear()
        imageCapture?.let { imageCapture ->
            val outputFileName = "mw_save_photo_" + viewModel.cameraInfo.value?.photoIdx
            val outputFile = File(requireActivity().getExternalFilesDir(null), outputFileName)

            // Create output options object which contains file + metadata
            val metdata = ImageCapture.Metadata().apply {
                // Front lens captures are marked as mirrored horizontally.
                isReversedHorizontal = lensFacing == 0
            }
            val outputOptions = ImageCapture.OutputFileOptions.Builder(outputFile)
                .setMetadata(metdata)
                .build()

            // Get the final resolution of imageCapture
            val resolution = imageCapture.resolutionInfo
            // resolutionInfo can be null, and then the view model's resolution is left as it was.
            resolution?.let {
                viewModel.setResolution(resolution.resolution)
            }

            // Set up image capture listener, which is triggered after photo has
            // been taken; it runs on the main thread, as the audio state and windUp do
            imageCapture.takePicture(
                outputOptions, ContextCompat.getMainExecutor(requireContext()), object : ImageCapture.OnImageSavedCallback {
                    override fun onError(exc: ImageCaptureException) {
                        Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
                    }

                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        // Falls back to the output file's URI when CameraX returns none.
                        val savedUri = output.savedUri ?: Uri.fromFile(outputFile)
                        savedUri?.path?.let {
                            Log.d(TAG, "Photo capture succeeded: $it")
                            viewModel.setPhoto(it)
                            // Pitch and yaw are read when the file is saved, not when the shutter
                            // fired.
                            viewModel.setRotation(
                                sensorDataModel.getPitch(), sensorDataModel.getYaw()
                            )
                            // With a success clip, the clip is forced over any current audio and
                            // the completion listener calls windUp afterwards; without one, windUp
                            // runs now.
                            viewModel.cameraInfo.value?.successAudio?.let { successAudio ->
                                playAudio(successAudio, true)
                            } ?: windUp()
                        }
                    }
                })

            // Display flash animation to indicate that photo was captured
            fragmentCameraBinding.root.postDelayed({
                // The flash starts 100 ms after the capture request and lasts 50 ms.
                fragmentCameraBinding.root.foreground = ColorDrawable(Color.WHITE)
                fragmentCameraBinding.root.postDelayed(
                    { fragmentCameraBinding.root.foreground = null
                    }, 50L)
            }, 100L)
        }
    }

    /**
     * 初始化音效资源
     */
    private fun initMediaPlayer() {
        // prepareAsync in playAudio leads to the prepared listener, which starts playback.
        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener{
                it.start()
            }
            setOnCompletionListener {
                canPlayAudio = true
                // The repeat filter in playAudio counts its 1000 ms from this completion time.
                lastPlayedMillis = System.currentTimeMillis()

                // With nothing queued the flow may finish through windUp; otherwise the queued
                // clip plays next.
                if (nextAudio.isEmpty()) {
                    windUp()
                } else {
                    playAudio(nextAudio, false)
                }
            }
            // Returning true marks the error handled, so the completion listener is not also
            // called.
            setOnErrorListener { it, code, msg ->
                canPlayAudio = true

                if ((nextAudio.isNotEmpty())) {
                    playAudio(nextAudio, false)
                } else {
                    it.reset()
                    windUp()
                }
                true
            }
        }
    }

    private fun playBeginAudio() {
        // The flag is set before the null checks, so checkPose proceeds even when no begin clip
        // exists.
        beginAudioPlayed = true

        val cameraInfo = viewModel.cameraInfo.value ?: return
        cameraInfo.beginAudio?.let { playAudio(it, false) }
    }

    /**
     * The repeat filter runs before the force check, so even a forced request is dropped if it
     * repeats the last clip within 1000 ms of its completion. Example: a clip ends at t=5000; the
     * same path at t=5800 is dropped, at t=6100 it plays. A clip queued to repeat itself is
     * therefore dropped when it completes.
     */
    internal fun playAudio(path: String, force : Boolean) {
        Log.d(TAG, "play audio: $path")
        if (lastAudio == path && (lastPlayedMillis + 1000 > System.currentTimeMillis())) return

        // 是否可播放音频 / 是否强制播放
        if (!canPlayAudio && !force) {
            // Busy player and no force: remember only the newest request.
            nextAudio = path
            return
        }

        canPlayAudio = false
        nextAudio = ""
        lastAudio = path
        try {
            // reset lets a forced request interrupt a playing clip.
            mediaPlayer?.reset()
            // audioDir is joined directly with the name, so it has to end with a path separator.
            mediaPlayer?.setDataSource("$audioDir${path}_$language")
            mediaPlayer?.prepareAsync()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failed source frees the player and lets windUp continue the flow.
            canPlayAudio = true
            windUp()
        }
    }

    /**
     * Posted to the UI thread so the method can be called from any thread.
     */
    private fun showTitle(title: Int) {
        requireActivity().runOnUiThread  {
            fragmentCameraBinding.tvTitle.setText(title)
        }
    }

    /**
     * Shows the correct-pose image and the success layout, and hides the wrong layout.
     */
    private fun postureCorrect() {
        requireActivity().runOnUiThread  {
            fragmentCameraBinding.ivReference.setImageResource(R.drawable.vector)
            fragmentCameraBinding.ivReference.visibility = View.VISIBLE
            fragmentCameraBinding.layoutBingo.visibility = View.VISIBLE
            fragmentCameraBinding.layoutWrong.visibility = View.GONE
        }
    }

    /**
     * The wrong layout is shown only in selfie mode; outside it the title and audio carry the
     * feedback.
     */
    private fun postureWrong() {
        requireActivity().runOnUiThread  {
            fragmentCameraBinding.ivReference.visibility = View.GONE
            fragmentCameraBinding.layoutBingo.visibility = View.GONE
            if (viewModel.isSelfieMode) {
                fragmentCameraBinding.layoutWrong.visibility = View.VISIBLE
            }
        }
    }

    override fun onComplete(result: ArrayList<Person>) {
        // Frames are analysed on cameraExecutor; the views, the audio state and takePhoto belong to
        // the main thread, where the result is checked while the view stands.
        activity?.runOnUiThread { if (_fragmentCameraBinding != null) checkPose(result) }
    }

    /**
     * Runs on the main thread from onComplete; Helper.pick may return null, which counts as no
     * person.
     */
    private fun checkPose(result: ArrayList<Person>) {
        val person = Helper.pick(result)
        fragmentCameraBinding.jointView.drawJoints(person)

        // In selfie mode nothing is judged until the begin clip has been requested and the sensors
        // allow a photo; other modes skip this gate.
        if (!beginAudioPlayed || !canTakePhoto) {
            if (viewModel.isSelfieMode) {
                postureWrong()
                return
            }
        }

        if (person != null) {
            // photoIdx 0 uses the front check and any other index the side check; info[0] is 0 or
            // a string resource shown as the title, and info[1] is the clip name.
            val info = if (viewModel.cameraInfo.value?.photoIdx == 0) Helper.checkFront(person, false) else Helper.checkSide(person, false, viewModel.isSelfieMode)
            var res = info[0]
            if (res == 0) { // 姿势正确
                nextAudio = ""

                // A streak starts only while no clip is playing, so the hold timer never runs
                // during a prompt.
                if (postureCorrectMillis == 0L) {
                    if (!canPlayAudio) return
                    postureCorrectMillis = System.currentTimeMillis()

                    showTitle(R.string.pose_keep_pose)
                    postureCorrect()
                } else {
                    // 标准姿势保持0.5秒后拍照
                    if (!canTakePhoto || postureCorrectMillis + 500 >= System.currentTimeMillis()) return
                    // Example: a streak starts at t=10000; frames up to t=10500 return early, and
                    // the first later frame with canTakePhoto resets the streak and takes the
                    // photo.
                    postureCorrectMillis = 0
                    takePhoto()
                }

            } else { // 姿势不正确
                // Feedback needs the same code twice in a row: for A, A, A, A it fires on the
                // second and fourth frames, because each feedback sets lastCheckRes back to 0.
                if (lastCheckRes != res)  {
                    lastCheckRes = res as Int
                    return
                }

                lastCheckRes = 0
                // Any feedback breaks the correct-pose streak, so the 0.5 s hold starts over.
                postureCorrectMillis = 0
                postureWrong()
                showTitle(res as Int)
                val audio = info[1] as String
                if (audio.isNotEmpty()) playAudio(audio, false)
            }
        } else { // 未检测到人物
            // playAudio's repeat filter and queue keep this prompt from restarting on every frame.
            postureCorrectMillis = 0
            showTitle(R.string.pose_person_inside)
            playAudio("person_inside", false)
        }
    }

    override fun onDataUpdate(valueList: HashMap<String, Double>) {
        // An invalid reading moves the cross-hair, hides the shutter and blocks capture; selfie
        // mode also asks for the cross-hair again.
        val data = sensorDataModel.getValuesByMap(valueList)
        if (!sensorDataModel.isValid(data, lensFacing == 0)) {
            canTakePhoto = false
            fragmentCameraBinding.crossHair.move(data)
            fragmentCameraBinding.ivShutter.visibility = View.GONE

            if (viewModel.isSelfieMode) {
                playAudio("cross_hair_overlap", false)
            }
            return
        }

        // 是否允许拍摄
        fragmentCameraBinding.crossHair.lock()
        fragmentCameraBinding.ivShutter.visibility = View.VISIBLE

        // Selfie mode plays the begin clip only once the sensors are valid and the player is idle.
        if (canPlayAudio && !beginAudioPlayed){
            if (viewModel.isSelfieMode) playBeginAudio()
        }

        // The vibration, 25 ms at amplitude 5, happens only when capture becomes allowed, not on
        // every valid reading.
        if (!canTakePhoto) {
            canTakePhoto = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vib = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vib.vibrate(
                    VibrationEffect.createOneShot(
                        25, 5
                    )
                )
            }
        }
    }
    
    /**
     * Does nothing while a clip plays, since the completion or error listener calls it again. A
     * stored side photo moves to act 5; a stored front photo in front mode moves selfie mode to
     * the side pose and otherwise moves to act 5.
     */
    internal fun windUp() {
        if (!canPlayAudio) return

        val formInfo = viewModel.profileForm.value ?: return
        if (!formInfo.side_photo_path.isNullOrEmpty()) {
            viewModel.setAct(5)
            return
        }

        if (formInfo.front_photo_path.isNullOrEmpty() || !viewModel.isFront) return

        if (viewModel.isSelfieMode) {
            viewModel.toSide()
            // takePhoto's clear removed the analyzer, so it is attached again before start
            // restarts the sensors and prompts.
            imageAnalyzer?.setAnalyzer(cameraExecutor, jointsAnalyzer!!)
            start()
        } else {
            viewModel.setAct(5)
        }
    }
}
