/*
 * Shows the captured front and/or side photo for confirmation and, when the view model asks for
 * masks, runs pose estimation on each photo on one background executor. Each analysis picks one
 * person, adds any pose warnings to a shared text buffer, builds a mask bitmap, animates it over
 * the photo, writes it as a JPEG and hands its path and joints to the shared CameraViewModel. Two
 * flags mark analyses still pending; showPanel waits until both are clear before hiding the
 * spinner and revealing either the warning list or, after two seconds, the confirm panel. Button
 * taps are reported back as act codes through the view model.
 */
package com.galsanix.sdk.camera

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galsanix.sdk.R
import com.galsanix.sdk.data.bean.Joints
import com.galsanix.sdk.databinding.FragmentConfirmBinding
import com.galsanix.sdk.posenet.Helper
import com.galsanix.sdk.posenet.Mask
import com.galsanix.sdk.posenet.PoseNet
import com.galsanix.sdk.utils.FileUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ConfirmFragment : Fragment() {

    companion object {
        private const val TAG = "ConfirmFragment"
    }

    /**
     * Holds the binding only between onCreateView and onDestroyView; the non-null getter below
     * throws if it is read outside that window.
     */
    private var _fragmentConfirmBinding: FragmentConfirmBinding? = null
    /**
     * Set on the UI thread when a front analysis is queued and cleared on the executor thread when
     * it ends; showPanel reads it to decide whether to wait.
     */
    private var analysisFront: Boolean = false
    private var analysisSide: Boolean = false
    private lateinit var viewModel: CameraViewModel
    /**
     * Collects one "pose: message" line per warning from both analyses; when it is not empty, the
     * end screen shows the warning list instead of the confirm button.
     */
    private val adjustment: StringBuilder = StringBuilder()
    private val fragmentConfirmBinding get() = _fragmentConfirmBinding!!
    /**
     * A single thread runs the jobs one after another, so front and side never estimate at the
     * same time and share PoseNet and Mask without overlap.
     */
    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    private val poseNet: PoseNet by lazy { PoseNet(requireContext()) }
    private val mask: Mask by lazy { Mask(requireContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this fragment reads photos from, and writes mask results to,
        // the same CameraViewModel the camera screens use.
        viewModel = ViewModelProvider(
            requireActivity(),
            ViewModelProvider.NewInstanceFactory()
        )[CameraViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _fragmentConfirmBinding = FragmentConfirmBinding.inflate(inflater, container, false)
        return fragmentConfirmBinding.root
    }

    override fun onDestroyView() {
        _fragmentConfirmBinding = null
        super.onDestroyView()
        // These are lazy, so reading them here creates the model first if no analysis ever ran.
        // Closing runs on the executor, after any analysis already queued.
        val poseNetToClose = poseNet
        val maskToClose = mask
        executor.submit {
            poseNetToClose.close()
            maskToClose.close()
        }
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.d(TAG, "onViewCreated")

        // Selfie mode shows and analyses both photos; otherwise only the one the view model marks
        // as current. A load call does nothing when its bitmap is null.
        if (viewModel.isSelfieMode) {
            loadFrontPhoto()
            loadSidePhoto()
        } else {
            if (viewModel.isFront) {
                loadFrontPhoto()
            } else {
                loadSidePhoto()
            }
        }

        // Retake and confirm are ignored until layoutPanel is visible, that is, until showPanel or
        // showAdjustment has run.
        fragmentConfirmBinding.layoutRetake.setOnClickListener {
            if (fragmentConfirmBinding.layoutPanel.visibility == View.VISIBLE) {
                viewModel.setAct(2)
            }
        }

        fragmentConfirmBinding.tvConfirm.setOnClickListener {
            if (fragmentConfirmBinding.layoutPanel.visibility == View.VISIBLE) {
                viewModel.setAct(4)
            }
        }

        // Close is accepted at any time, even while analysis is still running.
        fragmentConfirmBinding.ivClose.setOnClickListener {
            viewModel.setAct(3)
        }
    }

    private fun loadFrontPhoto() {
        viewModel.loadBitmap(true)?.let { bitmap ->
            fragmentConfirmBinding.layoutFront.visibility = View.VISIBLE
            fragmentConfirmBinding.ivOriginalFront.setImageBitmap(bitmap)
            // The flag is set before queuing, so when the first of two jobs finishes and calls
            // showPanel, the other still counts as pending.
            if (viewModel.isUseMask) {
                analysisFront = true
                // Pose estimation runs off the main thread
                executor.submit {
                    analysisFrontBitmap(bitmap)
                }
            } else {
                // Without masks there is no analysis, and showPanel moves straight to revealing
                // the result.
                showPanel()
            }
        }
    }

    private fun loadSidePhoto() {
        viewModel.loadBitmap(false)?.let { bitmap ->
            fragmentConfirmBinding.layoutSide.visibility = View.VISIBLE
            fragmentConfirmBinding.ivOriginalSide.setImageBitmap(bitmap)
            if (viewModel.isUseMask) {
                analysisSide = true
                executor.submit {
                    analysisSideBitmap(bitmap)
                }
            } else {
                showPanel()
            }
        }
    }

    private fun analysisFrontBitmap(bitmap: Bitmap) {
        // Helper.pick reduces the estimates to one person; a null or invalid result is handled as
        // nobody in frame.
        val persons = poseNet.estimate(bitmap)
        val person = Helper.pick(persons)
        if (person?.isValid() == true) {
            // Each returned warning is cast to a string resource id and added under the front
            // heading.
            val check = Helper.checkFront(person, true)
            if (check.isNotEmpty()) {
                check.forEach { warn ->
                    appendAdjustment(R.string.pose_front, warn as Int)
                }
            }
            // This local name shadows the lazy mask property for the rest of the block.
            val mask = mask.doFront(bitmap, person)
            fragmentConfirmBinding.run {
                // Passing the photo's height as the offset starts the mask animation one full
                // image height away from its resting place.
                showMask(
                    layoutMaskFront, ivMaskFront, mask, ivOriginalFront.height.toFloat()
                )
                // The fixed name means every run overwrites the previous front mask file.
                val file = File(FileUtils.getFolder(requireContext()), "mw_mask_0")
                saveMaskBitmap(mask, file)
                // Joint coordinates are computed against the mask's pixel size, not the photo
                // view's size.
                val joints: Joints = person.toJoints(mask.width, mask.height)
                viewModel.setFrontMask(file.absolutePath, joints)
            }
        } else {
            Log.d(TAG, "analysis front failed")
            // With no valid person, one "person inside" warning is added and no mask, file or
            // joints are stored.
            appendAdjustment(R.string.pose_front, R.string.pose_person_inside)
        }
        // The flag is cleared before showPanel so its check sees this job as finished.
        analysisFront = false
        showPanel()
    }

    private fun analysisSideBitmap(bitmap: Bitmap) {
        val persons = poseNet.estimate(bitmap)
        val person = Helper.pick(persons)
        if (person?.isValid() == true) {
            // Unlike the front check, the side check also receives the selfie flag.
            val check = Helper.checkSide(person, true, viewModel.isSelfieMode)
            if (check.isNotEmpty()) {
                check.forEach { warn ->
                    appendAdjustment(R.string.pose_side, warn as Int)
                }
            }
            val mask = mask.doSide(bitmap, person)
            fragmentConfirmBinding.run {
                showMask(
                    layoutMaskSide, ivMaskSide, mask, ivOriginalSide.height.toFloat()
                )
                // The side mask uses its own fixed name, separate from the front file.
                val file = File(FileUtils.getFolder(requireContext()), "mw_mask_1")
                saveMaskBitmap(mask, file)
                val joints: Joints = person.toJoints(mask.width, mask.height)
                viewModel.setSideMask(file.absolutePath, joints)
            }
        } else {
            Log.d(TAG, "analysis side failed")
            appendAdjustment(R.string.pose_side, R.string.pose_person_inside)
        }
        analysisSide = false
        showPanel()
    }

    /**
     * Compresses the whole image in memory at JPEG quality 85 before writing; an IOException is
     * only printed, and the caller still passes the path on.
     */
    private fun saveMaskBitmap(bitmap: Bitmap, file: File) {
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
        val bytes = baos.toByteArray()
        try {
            val stream = FileOutputStream(file)
            stream.write(bytes)
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    // Slides the mask layout in from above while the image moves the opposite way
    private fun showMask(
        layout: ConstraintLayout, icon: AppCompatImageView, mask: Bitmap, offset: Float
    ) {
        // Called from the executor thread, so view changes and the animator are moved onto the UI
        // thread.
        requireActivity().runOnUiThread {
            layout.translationY = -offset
            icon.translationY = offset
            icon.setImageBitmap(mask)
            // With offset 800: at value 0 the layout sits at -800 and the image at +800; at 400
            // they sit at -400 and +400; at the end both are at 0, reached over 1.75 seconds.
            ValueAnimator.ofFloat(0f, offset).apply {
                addUpdateListener {
                    val value = it.animatedValue as Float
                    layout.run {
                        translationY = value - offset
                        postInvalidate()
                    }
                    icon.run {
                        translationY = offset - value
                        postInvalidate()
                    }
                }
                duration = 1750L
                start()
            }
        }
    }

    private fun appendAdjustment(pose: Int, msgRes: Int) {
        // Uses getString, so the fragment must still be attached; each entry ends with a newline
        // so the text view lists one warning per line.
        adjustment.append(getString(pose)).append(": ").append(getString(msgRes)).append("\n")
    }

    private fun checkMask() {
        Log.d(TAG, "analysisFront: $analysisFront, analysisSide: $analysisSide")
        if (!analysisFront && !analysisSide) {
            requireActivity().runOnUiThread {
                fragmentConfirmBinding.run {
                    pbLoading.visibility = View.GONE
                    if (viewModel.isUseMask) {
                        vShieldWrap.visibility = View.VISIBLE
                        ivShield.visibility = View.VISIBLE
                        tvPhotoNote.visibility = View.VISIBLE
                    }
                    if (adjustment.isNotEmpty()) {
                        showAdjustment()
                    } else {
                        Handler(Looper.getMainLooper()).postDelayed({
                            if (fragmentConfirmBinding.layoutPanel.visibility != View.VISIBLE) {
                                fragmentConfirmBinding.layoutPanel.visibility = View.VISIBLE
                            }
                        }, 2000L)
                    }
                }
            }
        }
    }

    private fun showPanel() {
        requireActivity().runOnUiThread {
            Log.d(TAG, "analysisFront:$analysisFront, analysisSide:$analysisSide")
            // Returns early while any analysis is still running; each analysis clears its flag and
            // then calls here, so the panel appears once, after the last of one or two concurrent
            // jobs finishes. The check runs on the UI thread, where onViewCreated has set both
            // flags in selfie mode before any posted block runs.
            if (analysisFront || analysisSide) {
                return@runOnUiThread
            }
            // The view may be gone by the time this runs.
            if (_fragmentConfirmBinding == null) return@runOnUiThread
            // A GONE spinner means this step already ran, so a repeated call neither re-applies
            // the views nor queues a second delayed reveal.
            if (fragmentConfirmBinding.pbLoading.visibility == View.GONE) {
                return@runOnUiThread
            }
            fragmentConfirmBinding.run {
                pbLoading.visibility = View.GONE
                // The shield icon and photo note appear only when masks were produced.
                if (viewModel.isUseMask) {
                    vShieldWrap.visibility = View.VISIBLE
                    ivShield.visibility = View.VISIBLE
                    tvPhotoNote.visibility = View.VISIBLE
                }
                if (adjustment.isNotEmpty()) {
                    showAdjustment()
                } else {
                    // Safe calls are used because the view may be destroyed during the two-second
                    // delay.
                    Handler(Looper.getMainLooper()).postDelayed({
                        _fragmentConfirmBinding?.layoutPanel?.visibility = View.VISIBLE
                    }, 2000L)
                }
            }
        }
    }

    /**
     * With warnings present, the confirm button is hidden, retake gets a highlight colour and the
     * panel appears at once, leaving only retake or close.
     */
    private fun showAdjustment() {
        fragmentConfirmBinding.run {
            tvAdjust.text = adjustment.toString()
            layoutAdjust.visibility = View.VISIBLE
            layoutRetake.setBackgroundColor(Color.parseColor("#1ABC9C"))
            tvConfirm.visibility = View.GONE
            layoutPanel.visibility = View.VISIBLE
        }
    }
}
