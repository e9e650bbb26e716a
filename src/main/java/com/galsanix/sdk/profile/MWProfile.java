/*
 * Read-only view of one profile parsed from a JSON object. The constructor reads the profile
 * fields, the completion time and the photo URLs once, and the getters only return them.
 * mCompleteTime and all six photo URLs stay null when their JSON parts are missing.
 */
package com.galsanix.sdk.profile;

import com.galsanix.sdk.utils.MWJsonUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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

    public MWProfile(JsonObject jsonObj) {
        mComments = MWJsonUtils.getString(jsonObj.get("comments"));
        mProfileId = MWJsonUtils.getString(jsonObj.get("profile_id"));
        mProfileName = MWJsonUtils.getString(jsonObj.get("profile_name"));
        mProfileProcessStatus = MWJsonUtils.getString(jsonObj.get("profile_process_status"));
        // false is passed to MWJsonUtils.getBoolean as the fallback value for process_status.
        mProcessStatus = MWJsonUtils.getBoolean(
                jsonObj.get("process_status"), false);
        // complete_time is a two-element array: [date, time]
        JsonArray timeArray = jsonObj.getAsJsonArray("complete_time");
        // Gson's getAsJsonArray returns null when complete_time is absent, which the null check
        // covers. It throws ClassCastException when the member exists but is not an array.
        if (timeArray != null && timeArray.size() == 2) {
            // toString gives each element's JSON text, so a JSON null becomes the string "null"
            // and a JSON string keeps its quotes. The check below skips nulls, and replace strips
            // every quote, so ["D","T"] becomes D T.
            String date = timeArray.get(0).toString();
            String time = timeArray.get(1).toString();
            if (!"null".equals(date) && !"null".equals(time)) {
                mCompleteTime = (date + " " + time).replace("\"", "");
            }
        }
        // Same lookup for photos; when it is absent, every photo getter returns null.
        JsonObject photosObj = jsonObj.getAsJsonObject("photos");
        if (photosObj != null) {
            mFrontPhoto = MWJsonUtils.getString(photosObj.get("front_photo"));
            mFrontPhotoMedium = MWJsonUtils.getString(photosObj.get("front_photo_medium"));
            mFrontPhotoSmall = MWJsonUtils.getString(photosObj.get("front_photo_small"));
            mSidePhoto = MWJsonUtils.getString(photosObj.get("side_photo"));
            mSidePhotoMedium = MWJsonUtils.getString(photosObj.get("side_photo_medium"));
            mSidePhotoSmall = MWJsonUtils.getString(photosObj.get("side_photo_small"));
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
