/*
 * Holds one capture session's state: a CameraInfo with mode, current photo index, mask flag and
 * audio cue names, and a ProfileForm that collects photo and mask paths, joints and per-shot
 * metadata. It also holds an act integer that CameraActivity observes to switch pages. Fragments
 * and the activity write through the setters. setPhoto, setResolution and setRotation pick the
 * front or side slot from isFront, so toFront or toSide must run before that shot's data is
 * stored. loadBitmap reads a saved photo's EXIF data, copies lens details into the matching
 * metadata, and returns the decoded bitmap.
 */
package com.galsanix.sdk.camera

import android.graphics.Bitmap
import android.util.Log
import android.util.Size
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galsanix.sdk.data.bean.Joints
import com.galsanix.sdk.data.bean.ProfileForm
import com.galsanix.sdk.domains.CameraMode
import com.galsanix.sdk.utils.MWImageUtils

class CameraViewModel : ViewModel() {
    /**
     * 攝影模式：無影罩、前拍、側拍
     */
    private val _cameraInfo = MutableLiveData<CameraInfo>()
    val cameraInfo: LiveData<CameraInfo> = _cameraInfo
    /**
     * Both CameraInfo and ProfileForm are set in init, so these getters see non-null values in
     * normal use.
     */
    val isSelfieMode : Boolean
        get()  = _cameraInfo.value?.mode == CameraMode.SELFIE
    val isFront : Boolean
        get() = _cameraInfo.value?.photoIdx == 0
    val isUseMask : Boolean
        get() = _cameraInfo.value?.useMask ?: true

    /**
     * 拍攝資料
     */
    private val _profileForm = MutableLiveData<ProfileForm>()
    val profileForm: LiveData<ProfileForm> = _profileForm

    /**
     * 操作指令
     */
    private val _act = MutableLiveData(0)
    val act: LiveData<Int> = _act

    init {
        _profileForm.value = ProfileForm()
        _cameraInfo.value = CameraInfo()
    }

    /**
     * In selfie mode both shots' paths are cleared and the session returns to the front step.
     * Otherwise only the current shot is cleared, so a side retake keeps the front photo and mask.
     */
    fun reset() {
        if (isSelfieMode) {
            _profileForm.value?.apply {
                front_photo_path = null
                front_mask_path = null
                side_photo_path = null
                side_mask_path = null
            }
            toFront()
        } else _profileForm.value?.run {
            if (isFront) {
                front_photo_path = null
                front_mask_path = null
            } else {
                side_photo_path = null
                side_mask_path = null
            }
        }
    }

    fun setAppVersion(version: String) {
        _profileForm.value?.meta?.app_version = version
    }
    fun setAct(idx: Int) {
        _act.value = idx
    }
    fun setMode(mode: CameraMode) {
        _cameraInfo.value?.mode = mode
        // Stored as the strings "True" or "False", not as a boolean.
        _profileForm.value?.selfie_mode = if (CameraMode.SELFIE == mode) "True" else "False"
    }
    fun setPhoto(path: String) {
        if (isFront) _profileForm.value?.front_photo_path = path
        else _profileForm.value?.side_photo_path = path
    }
    fun setUseMask(useMask: Boolean) {
        _cameraInfo.value?.useMask = useMask
        // Stored as an integer: 1 with the mask, 0 without.
        _profileForm.value?.meta?.side_arm_mask = if (useMask) 1 else 0
    }
    fun setFrontMask(path: String, joints: Joints) {
        Log.d(TAG, "front mask: $path")
        _profileForm.value?.run {
            front_mask_path = path
            app_mask_joints.front = joints
        }
    }
    fun setSideMask(path: String, joints: Joints) {
        Log.d(TAG, "side mask: $path")
        _profileForm.value?.run {
            side_mask_path = path
            app_mask_joints.side = joints
        }
    }

    fun setResolution(size: Size) {
        // Ordered width then height; for example, Size(1920, 1080) is stored as [1920, 1080].
        val resolution = mutableListOf(size.width, size.height)
        if (isFront) {
            _profileForm.value?.meta?.front?.resolution = resolution
        } else {
            _profileForm.value?.meta?.side?.resolution = resolution
        }
    }

    fun setRotation(x: Double, y: Double) {
        // The first element is fixed at 0.0, so setRotation(5.0, -2.0) stores [0.0, 5.0, -2.0].
        val rotation = mutableListOf(0.0, x, y)
        if (isFront) {
            _profileForm.value?.meta?.front?.rotation = rotation
        } else {
            _profileForm.value?.meta?.side?.rotation = rotation
        }
    }

    fun toFront() {
        _cameraInfo.value?.run {
            photoIdx = 0
            // The front cue depends on isSelfieMode, so setMode must already have run.
            beginAudio = if (isSelfieMode) "front_tips" else "cross_hair_tips"
            successAudio = "front_complete"
        }
    }
    fun toSide() {
        _cameraInfo.value?.run {
            photoIdx = 1
            beginAudio = "side_tips"
            successAudio = "take_complete"
        }
    }

    /**
     * The isFront parameter hides the property, so the argument alone chooses which photo to load,
     * whatever the current step.
     */
    fun loadBitmap(isFront: Boolean): Bitmap? {
        val path = if (isFront) _profileForm.value?.front_photo_path
            else _profileForm.value?.side_photo_path
        // With no saved path, it returns null and leaves the lens metadata untouched.
        path ?: return null
        val exif = ExifInterface(path)
        setLensInfo(isFront, exif)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
        Log.d(TAG, "orientation: $orientation")
        // Decoded against PHOTO_SIZE with the EXIF orientation and the selfie flag.
        return MWImageUtils.loadBitmap(path, PHOTO_SIZE, orientation, isSelfieMode)
    }

    /**
     * Missing numeric EXIF tags are stored as 0.0, or 0 for orientation.
     */
    private fun setLensInfo(isFront: Boolean, exif: ExifInterface) {
        val len = if (isFront) _profileForm.value?.meta?.front
            else _profileForm.value?.meta?.side
        len?.run {
            aperture = exif.getAttributeDouble(ExifInterface.TAG_APERTURE_VALUE, 0.0)
            focal_length = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0.0)
            focal_length_35mm = exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, 0.0)
            // Make and model are joined with no separator between them.
            camera_name = "${exif.getAttribute(ExifInterface.TAG_MAKE)}${exif.getAttribute(ExifInterface.TAG_MODEL)}"
            lens_facing_front = isFront
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
        }
    }

    companion object {
        const val TAG = "CameraViewModel"

        /**
         * The ACT values are the codes CameraActivity handles; set one through setAct to trigger
         * that page change.
         */
        const val PHOTO_SIZE = 1080
        const val ACT_RETAKE = 2
        const val ACT_CANCEL = 3
        const val ACT_CONFIRM = 4
        const val ACT_PHOTO_TAKEN = 5
    }
}
