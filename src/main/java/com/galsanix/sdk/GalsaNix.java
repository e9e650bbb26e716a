package com.galsanix.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.galsanix.sdk.api.EndPoint;
import com.galsanix.sdk.callbacks.MWApiCallback;
import com.galsanix.sdk.callbacks.MWCode;
import com.galsanix.sdk.callbacks.errors.MWApiError;
import com.galsanix.sdk.camera.CameraActivity;
import com.galsanix.sdk.data.bean.ProfileForm;
import com.galsanix.sdk.domains.CameraMode;
import com.galsanix.sdk.domains.Language;
import com.galsanix.sdk.domains.config.MWProfileConfig;
import com.galsanix.sdk.exceptions.SDKNotInitializedException;
import com.galsanix.sdk.profile.MWProfileViewerActivity;
import com.galsanix.sdk.profile.MWProfileViewerFragment;
import com.galsanix.sdk.res.ResHelper;
import com.galsanix.sdk.utils.FileUtils;
import com.galsanix.sdk.utils.MWJsonUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GalsaNix {
    public static final String TAG = "GalsaNix";

    private static boolean checked = false;
    private static boolean resourceReady = false;
    public static String endPoint = "";
    private static String endpointUri = BuildConfig.END_POINTS_URI;
    private static String resourceBaseUrl = BuildConfig.RESOURCE_BASE_URL;
    private static String resourceFolder = "";
    public static Language language = Language.ZH;
    public static String clientId = "";
    private static MWApi mApi;

    // key names used with the intent
    public static final String MW_AUTH_TOKEN = "mw_auth_token";
    public static final String MW_PROFILE_ID = "mw_profile_id";
    public static final String MW_ENABLE_TOOL_BAR = "mw_enable_tool_bar";
    public static final String MW_WITH_MEASUREMENT_BAR = "mw_with_measurement_bar";
    public static final String MW_TOOL_BAR_TITLE = "mw_tool_bar_title";

    // result status
    public static final int MW_RESULT_CANCEL = 1;
    public static final int MW_RESULT_ERROR = 2;
    public static final int MW_RESULT_SUCCESS = 3;

    /**
     * These profile result codes start at 3, which is the same value as MW_RESULT_SUCCESS. The
     * caller has to tell them apart by context.
     */
    public static final int MW_PROFILE_RESULT_PROFILE_INFO = 3;
    public static final int MW_PROFILE_RESULT_PROFILE_PHOTO = 4;
    public static final int MW_PROFILE_RESULT_DELETE_PROFILE = 5;

    /**
     * initialize MW SDK, should call on application startup.
     * Starts the resource download if needed, then looks up a reachable API endpoint and validates the SDK.
     *
     * @param context   application context
     * @param userKey   user defined key number
     * @param clientKey MW client key number
     * @param callback  return initialize result
     */
    public static void init(Context context, String userKey, String clientKey, final MWApiCallback<JsonObject> callback) {
        // Below Android R the SDK needs external storage write permission. Without it, init
        // reports PERMISSION_DENIED with the permission name as the message and stops. Here the
        // callback is used without a null check.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                MWApiError error = new MWApiError(MWApiError.Reason.PERMISSION_DENIED);
                error.setMsg(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                callback.onError(error);
                return;
            }
        }
        Log.d(TAG, "SDK Version: " + com.galsanix.sdk.MWConstants.SDK_VERSION);
        // This must be set before checkEndPoints runs, because each candidate MWApi is built with
        // clientId.
        clientId = userKey;
        resourceFolder = FileUtils.getFolder(context);
        // check the local resource file and trigger download immediately
        if (ResHelper.isNotReady(resourceFolder)) {
            ResHelper.startDownload(context);
        }
        MWApiCallback<JsonObject> checkSDKCallback = new MWApiCallback<JsonObject>() {
            @Override
            public void onError(MWApiError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(JsonObject data) {
                if (callback != null) {
                    callback.onSuccess(data);
                }
            }
        };

        // checkEndPoints calls back from a background executor thread. That thread carries
        // checkSDK and, in turn, the caller's callback.
        checkEndPoints(new MWApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean done) {
                checkSDK(clientId, clientKey, checkSDKCallback);
            }

            @Override
            public void onError(MWApiError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Initialize the SDK for CN configuration, the API server is hosted in mainland china.
     *
     * @param context   should use the application context
     * @param userKey   the user defined uniq deployment key
     * @param clientKey the device client key
     * @param callback  received result from the server. data will return when available.
     */
    public static void initCN(Context context, String userKey, String clientKey, final MWApiCallback<JsonObject> callback) {
        // The region fields must be set before init, because checkEndPoints reads resourceBaseUrl
        // and endpointUri when it runs.
        resourceBaseUrl = MWConstants.RESOURCE_BASE_URL_CN;
        endpointUri = MWConstants.ENDPOINT_URI_CN;
        language = Language.ZH;
        init(context, userKey, clientKey, callback);
    }

    /**
     * Initialize the SDK for US configuration, the API server is hosted in the USA.
     *
     * @param context   should use the application context
     * @param userKey   the user defined uniq deployment key
     * @param clientKey the device client key
     * @param callback  received result from the server. data will return when available.
     */
    public static void initUS(Context context, String userKey, String clientKey, final MWApiCallback<JsonObject> callback) {
        // This sets the same fields as initCN, with US values and English. Whichever call came
        // last decides the region.
        resourceBaseUrl = MWConstants.RESOURCE_BASE_URL_US;
        endpointUri = MWConstants.ENDPOINT_URI_US;
        language = Language.EN;
        init(context, userKey, clientKey, callback);
    }

    private static void checkEndPoints(final MWApiCallback<Boolean> callback) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> {
            // This blocking request runs on the worker thread, never on the caller's thread.
            JsonArray endpoints = EndPoint.request(resourceBaseUrl, endpointUri);
            int size = endpoints.size();
            if (size > 0) {
                int i = 0;
                for (; i < size; i++) {
                    // Candidates are tried in list order, and the first one that passes validation
                    // wins. If none pass, endPoint and mApi keep the last candidate tried.
                    endPoint = endpoints.get(i).getAsString();
                    mApi = new MWApi(clientId, "https://" + endPoint + "/");
                    if (mApi.validation()) {
                        // hit the api endpoint
                        callback.onSuccess(true);
                        break;
                    }
                }
                // The counter only reaches size when the loop finished without a break, meaning no
                // endpoint validated.
                if (i >= size) {
                    callback.onError(new MWApiError(MWApiError.Reason.CONNECT_ERROR));
                }
            } else {
                // An empty endpoint list is reported as BAD_NETWORK rather than CONNECT_ERROR.
                callback.onError(new MWApiError(MWApiError.Reason.BAD_NETWORK));
            }
        });
    }

    private static void checkSDK(String userKey, String clientKey, final MWApiCallback<JsonObject> callback) {
        mApi.checkSdk(userKey, clientKey, new MWApiCallback<Boolean>() {
            @Override
            public void onError(MWApiError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(Boolean data) {
                // The server's Boolean decides initialization. A false result still reaches
                // onSuccess, but later calls to isChecked will throw.
                checked = data;
                // Both branches return a result holding the chosen "end_point". Loading the app
                // config only adds the constraint updates first.
                if (BuildConfig.LOAD_APP_CONFIG) {
                    configSDK(callback);
                } else {
                    JsonObject output = new JsonObject();
                    output.addProperty("end_point", endPoint);
                    callback.onSuccess(output);
                }
            }
        });
    }

    private static void configSDK(final MWApiCallback<JsonObject> callback) {
        mApi.getAppConfig(new MWApiCallback<JsonObject>() {
            @Override
            public void onError(MWApiError error) {
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onSuccess(JsonObject result) {
                // update constant value
                if (result.has("camera_rotation_constrain")) {
                    JsonObject constrain = result.getAsJsonObject("camera_rotation_constrain");
                    MWConstants.CONSTRAIN_BACK_PITCH = MWJsonUtils.getInt(constrain.get("pitch"));
                    MWConstants.CONSTRAIN_BACK_YAW = MWJsonUtils.getInt(constrain.get("yaw"));
                }
                if (result.has("front_camera_rotation_constrain")) {
                    JsonObject constrain = result.getAsJsonObject("front_camera_rotation_constrain");
                    MWConstants.CONSTRAIN_FRONT_PITCH = MWJsonUtils.getInt(constrain.get("pitch"));
                    MWConstants.CONSTRAIN_FRONT_YAW = MWJsonUtils.getInt(constrain.get("yaw"));
                }
                if (callback != null) {
                    JsonObject output = new JsonObject();
                    output.addProperty("end_point", endPoint);
                    callback.onSuccess(output);
                }
            }
        });
    }

    /**
     * Check whether the SDK is initialized or not
     *
     * @return true if SDK is already initialized
     */
    public static boolean isInitialized() {
        return checked;
    }

    /**
     * Refresh the end point api
     *
     * @param newApi updated api endpoint
     */
    public static void refreshApi(String newApi) {
        // This throws if the SDK is not initialized. The current token is carried over so the new
        // MWApi stays authenticated.
        isChecked();
        String token = mApi.getToken();
        endPoint = newApi.substring(newApi.indexOf("//") + 2, newApi.length() - 1);
        mApi = new MWApi(clientId, newApi);
        mApi.setToken(token);
    }

    public static String getResourceBaseUrl() {
        return resourceBaseUrl;
    }

    /**
     * Check whether the core data is downloaded.
     *
     * @return true if the resources are ready
     */
    public static boolean isResourceReady() {
        // Only a true result is cached. While resources are missing, each call checks the folder
        // again. An empty folder means init has not run yet.
        if (resourceReady) return true;
        if (resourceFolder.isEmpty())
            return false;
        resourceReady = !ResHelper.isNotReady(resourceFolder);
        return resourceReady;
    }

    /**
     * A request callback after download completed
     *
     */
    public static void setResourceReady() {
        // This marks resources ready without checking the folder. Later calls to isResourceReady
        // return true from the cache.
        resourceReady = true;
    }

    public static MWApi getApi() {
        isChecked();
        return mApi;
    }

    /**
     * Launch the SDK capture Activity to take a profile photo.
     *
     * @param activity    start camera activity
     * @param cameraMode  camera mode to start with
     * @param useMask     use the mask layer
     * @param requestCode identifying the startActivityForResult.
     * @return MWCode, integer value. RESOURCE_NOT_READY or OK;
     */
    public static int takeProfile(Activity activity, CameraMode cameraMode, Boolean useMask, int requestCode) {
        // Every launcher below first requires a completed init, which throws
        // SDKNotInitializedException otherwise.
        isChecked();
        // If resources are not ready, no activity starts. A download is triggered instead and
        // RESOURCE_NOT_READY is returned, so the caller can retry later.
        if (isResourceReady()) {
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.putExtra(MWConstants.CAMERA_MODE, cameraMode);
            intent.putExtra(MWConstants.MW_USE_MASK, useMask);
            activity.startActivityForResult(intent, requestCode);
        } else {
            ResHelper.startDownload(activity);
            return MWCode.RESOURCE_NOT_READY.getCode();
        }
        return MWCode.OK.getCode();
    }

    /**
     * Start mw camera activity for self photo.
     *
     * @param activity    start camera activity
     * @param requestCode activity result request code
     * @return MWCode, integer value. RESOURCE_NOT_READY or OK;
     */
    public static int selfieMode(Activity activity, int requestCode) {
        // This follows the same ready-or-download rule as takeProfile, with the camera mode fixed
        // to SELFIE.
        isChecked();
        if (isResourceReady()) {
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.putExtra(MWConstants.CAMERA_MODE, CameraMode.SELFIE);
            activity.startActivityForResult(intent, requestCode);
        } else {
            ResHelper.startDownload(activity);
            return MWCode.RESOURCE_NOT_READY.getCode();
        }
        return MWCode.OK.getCode();
    }

    /**
     * Start mw camera activity in helper mode.
     *
     * @param activity    start camera activity
     * @param requestCode activity result request code
     * @return MWCode, integer value. RESOURCE_NOT_READY or OK;
     */
    public static int helperMode(Activity activity, int requestCode) {
        // This follows the same ready-or-download rule as takeProfile, with the camera mode fixed
        // to HELPER.
        isChecked();
        if (isResourceReady()) {
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.putExtra(MWConstants.CAMERA_MODE, CameraMode.HELPER);
            activity.startActivityForResult(intent, requestCode);
        } else {
            ResHelper.startDownload(activity);
            return MWCode.RESOURCE_NOT_READY.getCode();
        }
        return MWCode.OK.getCode();
    }

    public static void startProfileViewerActivity(Activity activity, int requestCode, MWProfileConfig mwProfileConfig) {
        isChecked();
        Intent intent = new Intent(activity, MWProfileViewerActivity.class);
        Bundle bundle = new Bundle();
        // The token comes from the supplied config, not from the current MWApi.
        bundle.putString(MW_AUTH_TOKEN, mwProfileConfig.getToken().getToken());
        bundle.putString(MW_PROFILE_ID, mwProfileConfig.getProfileId());
        bundle.putBoolean(MW_ENABLE_TOOL_BAR, mwProfileConfig.isWithToolBar());
        bundle.putBoolean(MW_WITH_MEASUREMENT_BAR, mwProfileConfig.isWithMeasurementBar());
        bundle.putString(MW_TOOL_BAR_TITLE, mwProfileConfig.getToolBarTitle());
        intent.putExtras(bundle);
        // The same bundle is attached both as intent extras and as the activity options argument.
        activity.startActivityForResult(intent, requestCode, bundle);
    }

    public static MWProfileViewerFragment getProfileViewerFragment(String profileId, boolean withToolBar) {
        isChecked();
        // Unlike startProfileViewerActivity, this takes the token from the current MWApi. The
        // fragment has no tool bar of its own, and it shows the measurement bar as the viewer
        // activity does by default.
        return MWProfileViewerFragment.newInstance(profileId, mApi.getToken(), true);
    }

    /**
     * Check whether the android sdk has been performed server side validation. Before use any feature.
     */
    public static void isChecked() {
        // Every guarded entry point logs the SDK version before checking.
        Log.d(TAG, "SDK Version: " + com.galsanix.sdk.MWConstants.SDK_VERSION);
        if (!checked)
            throw new SDKNotInitializedException();
    }

    /**
     * Get the SDK check result. default false
     *
     * @return true if SDK is validated
     */
    public static boolean isSDKChecked() {
        Log.d(TAG, "SDK Version: " + com.galsanix.sdk.MWConstants.SDK_VERSION);
        return checked;
    }

    /**
     * get the path to the photo taken  from the callback request.
     * get in the onActivityResult(unique requestCode, result is RESULT_OK)
     *
     * @param data the intent from onActivityResult ()
     * @return the photo path, or null if data is null
     */
    public static String getPhotoUri(Intent data) {
        // A null intent, for example from a cancelled result, gives null instead of throwing.
        if (data != null) {
            return data.getStringExtra(MWConstants.PHOTO_PATH);
        }
        return null;
    }

    /**
     * get the profile form the callback request.
     * get in the onActivityResult(unique requestCode, result RESULT_OK)
     *
     * @param data the intent from onActivityResult ()
     * @return ProfileForm object
     */
    public static ProfileForm getProfileForm(Intent data) {
        // The intent must be non-null here. When the extra is missing, the method returns null.
        ProfileForm form = null;
        if (data.hasExtra(MWConstants.PROFILE_FORM)) {
            form = (ProfileForm) data.getSerializableExtra(MWConstants.PROFILE_FORM);
        }
        return form;
    }
}
