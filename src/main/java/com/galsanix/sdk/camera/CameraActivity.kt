/*
 * Hosts the capture flow in one fragment container and drives it from the view model's act value.
 * Taking a photo shows a confirm page, and retake clears the current shot before returning to the
 * camera fragment. Confirm either returns the filled profile form as the result or moves from the
 * front shot to the side shot. Cancel finishes with a cancel result. onCreate copies the intent
 * extras into the view model before any fragment is added, so fragments read the mode and mask
 * setting from there. attachBaseContext swaps in a language-specific context unless
 * GalsaNix.language is LOCAL.
 */
package com.galsanix.sdk.camera

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.galsanix.sdk.GalsaNix
import com.galsanix.sdk.R
import com.galsanix.sdk.databinding.ActivityCameraBinding
import com.galsanix.sdk.domains.CameraMode
import com.galsanix.sdk.domains.Language
import com.galsanix.sdk.utils.AppUtils
import java.io.Serializable
import java.util.Locale

class CameraActivity : AppCompatActivity() {

    private lateinit var activityCameraBinding: ActivityCameraBinding
    private lateinit var viewModel : CameraViewModel
    /**
     * One CameraFragment instance is reused for the first shot, retakes and the side shot, while
     * ConfirmFragment is created fresh each time.
     */
    private val cameraFragment = CameraFragment()


    companion object {
        const val TAG = "CameraActivity"
    }

    private fun hideSystemUI() {
        // Content draws behind the hidden system bars, and a swipe brings the bars back only
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowInsetsControllerCompat(
            window,
            activityCameraBinding.fragmentContainer
        ).let { controller ->
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        Log.d(TAG, "replaceFragment: ${fragment.javaClass}")
        supportFragmentManager.run {
            beginTransaction().run {
                // replace removes whatever fragment currently sits in fragment_container, and
                // commit schedules the change rather than applying it at once.
                replace(R.id.fragment_container, fragment)
                commit()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first, and is delayed by 500 ms through the container
        // view's message queue.
        activityCameraBinding.fragmentContainer.postDelayed({
            hideSystemUI()
        }, 500)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activityCameraBinding = ActivityCameraBinding.inflate(layoutInflater)
        setContentView(activityCameraBinding.root)

        // NewInstanceFactory needs a no-argument constructor, which CameraViewModel has.
        viewModel = ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[CameraViewModel::class.java]
        viewModel.setAppVersion(AppUtils.getVersion(this))
        // The caller must pass a CameraMode under camera_mode, because the non-null cast fails
        // otherwise. setMode runs before toFront because toFront picks its audio cue from
        // isSelfieMode.
        viewModel.setMode(intent.getSerializableExtra("camera_mode") as CameraMode)
        // If use_mask is absent, the mask is used.
        viewModel.setUseMask(intent.getBooleanExtra("use_mask", true))
        // A recreated activity keeps its view model, and with it the step it was on.
        if (savedInstanceState == null) viewModel.toFront()

        // A recreated activity is handed the last act again, which was already carried out.
        var skipReplay = savedInstanceState != null
        // The act LiveData starts at 0, which matches no branch below, so the first delivery on a
        // fresh start does nothing.
        viewModel.act.observe(this
        ) { act: Int? ->
            if (skipReplay) {
                skipReplay = false
                return@observe
            }
            Log.d(TAG, "act: $act")
            when (act) {
                CameraViewModel.ACT_PHOTO_TAKEN -> {// 拍照完成-確認照片頁
                    replaceFragment(ConfirmFragment())
                }
                CameraViewModel.ACT_RETAKE -> {// 重拍
                    viewModel.reset()
                    replaceFragment(cameraFragment)
                }
                CameraViewModel.ACT_CONFIRM -> {// 確認照片 / 完成拍照
                    // In selfie mode one confirm finishes the activity. In other modes, confirming
                    // the front shot (photoIdx 0) goes on to the side shot, and confirming the
                    // side shot finishes.
                    if (viewModel.isSelfieMode || !viewModel.isFront) {
                        Intent().apply {
                            putExtra("profile_form", viewModel.profileForm.value as Serializable?)
                            // MW_RESULT_SUCCESS carries the filled ProfileForm back to the
                            // caller; cancel returns MW_RESULT_CANCEL with no data.
                            setResult(GalsaNix.MW_RESULT_SUCCESS, this)
                        }
                        finish()
                    } else {
                        viewModel.toSide()
                        replaceFragment(cameraFragment)
                    }
                }
                CameraViewModel.ACT_CANCEL -> {// 取消 / 放棄
                    setResult(GalsaNix.MW_RESULT_CANCEL)
                    finish()
                }
            }
        }

        // Only added on first creation, because after recreation the fragment manager restores the
        // fragment it already had.
        if (savedInstanceState == null) replaceFragment(cameraFragment)
    }

    override fun attachBaseContext(newBase: Context) {
        GalsaNix.language.let {
            // LOCAL keeps the system context; any other value is lowercased and passed to AppUtils
            // as the language tag.
            val context = if (it == Language.LOCAL) {
                newBase
            } else {
                AppUtils.getConfigurationContext(
                    newBase,
                    it.toString().lowercase(Locale.getDefault())
                )
            }
            super.attachBaseContext(context)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 支援安卓十
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) finishAfterTransition()
        else super.onBackPressed();
    }
}
