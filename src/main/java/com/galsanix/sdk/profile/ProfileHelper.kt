/*
 * Checks a ProfileForm in a fixed order and returns the code of the first failed check, or
 * MWCode.OK.code when all pass.
 */
package com.galsanix.sdk.profile

import com.galsanix.sdk.callbacks.MWCode
import com.galsanix.sdk.data.bean.ProfileForm

object ProfileHelper {

    /**
     * check the validation of the entered profile
     * @return MWCode.OK: valid, other codes: invalid
     * */
    @JvmStatic
    fun isValid(form: ProfileForm): Int {
        if(form.name.isBlank())
            return MWCode.NAME_EMPTY.code
        if(form.gender != "m" && form.gender != "f")
            return MWCode.GENDER_INVALID.code
        // Both ranges are inclusive: a weight of 20.0 or 400.0 passes, 19.9 fails.
        if(form.weight_guess !in 20.0..400.0)
            return MWCode.WEIGHT_INVALID.code
        if(form.height_guess !in 0.6..3.0)
            return MWCode.HEIGHT_INVALID.code

        // Any one of mask path, photo path or photo data is enough to count the front image as
        // given.
        if(form.front_mask_path.isNullOrEmpty()
            && form.front_photo_path.isNullOrEmpty()
            && form.front_photo.isNullOrEmpty())
            return MWCode.FRONT_PHOTO_EMPTY.code
        if(form.side_mask_path.isNullOrEmpty()
            && form.side_photo_path.isNullOrEmpty()
            && form.side_photo.isNullOrEmpty())
            return MWCode.SIDE_PHOTO_EMPTY.code

        return MWCode.OK.code
    }

}
