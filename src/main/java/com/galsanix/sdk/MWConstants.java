/*
 * Holds the SDK's shared settings: the region resource and endpoint-list locations that initCN or
 * initUS select, the intent extra names passed to the camera activity, result codes, and camera
 * rotation limits that may be overwritten at startup.
 */
package com.galsanix.sdk;

public class MWConstants {
    // Region hosts come from the build's settings (BuildConfig).
    public static final String RESOURCE_BASE_URL_US = BuildConfig.RESOURCE_BASE_URL_US;
    public static final String RESOURCE_BASE_URL_CN = BuildConfig.RESOURCE_BASE_URL_CN;
    /**
     * Relative to the resource base URL; EndPoint.request fetches the host list, and the hosts are
     * tried in order until one validates.
     */
    public static final String ENDPOINT_URI_US = "APIENDPOINTS/mw_api_endpoints_us.json";
    public static final String ENDPOINT_URI_CN = "APIENDPOINTS/mw_api_endpoints_cn.json";
    public static final String PROFILE_FORM = "profile_form";
    /**
     * Read back by getPhotoUri from the result intent.
     */
    public static final String PHOTO_PATH = "photo_path";
    public static final String PHOTO_RESOLUTION_HEIGHT = "photo_resolution_height";
    public static final String PHOTO_RESOLUTION_WIDTH = "photo_resolution_width";
    public static final String PHOTO_ROTATION_YAW = "photo_rotation_yaw";
    public static final String PHOTO_ROTATION_PITCH = "photo_rotation_pitch";

    public static final String MW_INFO = "mw_info";
    public static final String MW_SKIP = "mw_skip";
    /**
     * takeProfile sets both of these extras; selfieMode and helperMode set only the mode.
     */
    public static final String MW_USE_MASK = "use_mask";
    public static final String CAMERA_MODE = "camera_mode";

    public static final String SDK_VERSION = "4.0.1";

    /**
     * These values match GalsaNix's MW_RESULT_CANCEL, MW_RESULT_ERROR and MW_RESULT_SUCCESS.
     * Keep both sets in step.
     */
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_SUCCESS = 3;

    /**
     * Not final: configSDK replaces the front pair from front_camera_rotation_constrain and the
     * back pair from camera_rotation_constrain when the app config has those keys.
     */
    public static int CONSTRAIN_FRONT_YAW = 8;
    public static int CONSTRAIN_FRONT_PITCH = 8;
    public static int CONSTRAIN_BACK_YAW = 5;
    public static int CONSTRAIN_BACK_PITCH = 5;
}
