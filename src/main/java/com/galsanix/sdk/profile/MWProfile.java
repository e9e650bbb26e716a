package com.galsanix.sdk.profile;

import com.galsanix.sdk.utils.MWJsonUtils;

import h.d.d.g_2;
import h.d.d.m_2;

public class MWProfile {
    private final String mComments;
    private final boolean mProcessStatus;
    private final String mProfileId;
    private final String mProfileName;
    private final String mProfileProcessStatus;
    private String mFrontPhoto;
    private String mSidePhoto;
    private String mCompleteTime;
    private String mFrontPhotoMedium;
    private String mFrontPhotoSmall;
    private String mSidePhotoMedium;
    private String mSidePhotoSmall;

    /**
     * Missing fields are left to MWJsonUtils; photo and time fields stay null when their JSON
     * parts are absent.
     */
    public MWProfile(m_2 jsonObj) {
        mComments = MWJsonUtils.getString(jsonObj.o("comments"));
        mProfileId = MWJsonUtils.getString(jsonObj.o("profile_id"));
        mProfileName = MWJsonUtils.getString(jsonObj.o("profile_name"));
        mProfileProcessStatus = MWJsonUtils.getString(jsonObj.o("profile_process_status"));
        // Defaults to false when process_status is absent.
        mProcessStatus = MWJsonUtils.getBoolean(
                jsonObj.o("process_status"), false);
        // complete_time is a two-element array: [date, time]
        g_2 timeArray = jsonObj.p("complete_time");
        // Only a two-element array is used; any other length leaves the completion time null.
        if (timeArray != null && timeArray.size() == 2) {
            String date = timeArray.l(0).toString();
            String time = timeArray.l(1).toString();
            // An element that prints as "null" leaves the time unset rather than producing the
            // text "null".
            if (!"null".equals(date) && !"null".equals(time)) {
                // Quotes from the JSON string form are stripped, so ["2020-01-02","10:00"] gives
                // 2020-01-02 10:00.
                mCompleteTime = (date + " " + time).replace("\"", "");
            }
        }
        m_2 photosObj = jsonObj.q("photos");
        if (photosObj != null) {
            mFrontPhoto = MWJsonUtils.getString(photosObj.o("front_photo"));
            mFrontPhotoMedium = MWJsonUtils.getString(photosObj.o("front_photo_medium"));
            mFrontPhotoSmall = MWJsonUtils.getString(photosObj.o("front_photo_small"));
            mSidePhoto = MWJsonUtils.getString(photosObj.o("side_photo"));
            mSidePhotoMedium = MWJsonUtils.getString(photosObj.o("side_photo_medium"));
            mSidePhotoSmall = MWJsonUtils.getString(photosObj.o("side_photo_small"));
        }
    }

    public String getComment() {
        return mComments;
    }

    public String getCompleteTime() {
        return mCompleteTime;
    }

    public String getFrontPhotoUrl() {
        return mFrontPhoto;
    }

    public String getMediumFrontPhotoUrl() {
        return mFrontPhotoMedium;
    }

    public String getMediumSidePhotoUrl() {
        return mSidePhotoMedium;
    }

    public boolean getProcessStatus() {
        return mProcessStatus;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public String getProfileProcessStatus() {
        return mProfileProcessStatus;
    }

    public String getSidePhotoUrl() {
        return mSidePhoto;
    }

    public String getSmallFrontPhotoUrl() {
        return mFrontPhotoSmall;
    }

    public String getSmallSidePhotoUrl() {
        return mSidePhotoSmall;
    }
}
