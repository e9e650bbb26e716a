/*
 * Declares the Retrofit calls of the main web service, each returning its reply as a raw
 * JsonObject. Signing in, server validation, SDK checking and fetching the app config send no
 * mw-jwt header. Every other call puts a caller-supplied token in that header, so a token must be
 * obtained before any of them. Path values are URL-encoded by Retrofit, so a slash inside one
 * stays within a single segment.
 */
package com.galsanix.sdk.api;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.Call;

/**
 * MW web service API.
 */
public interface MWWebservice {
    /**
     * Posts to the same path as signInByToken; the two differ only in the JSON body the caller
     * builds.
     */
    @POST("sign_in/{partner}")
    Call<JsonObject> signIn(
            @Path("partner") String partner,
            @Body JsonObject params);

    @POST("sign_in/{partner}")
    Call<JsonObject> signInByToken(
            @Path("partner") String partner,
            @Body JsonObject params
    );

    @GET("server_validation")
    Call<JsonObject> validation();

    @POST("create_profile")
    Call<JsonObject> createProfile(
            @Header("mw-jwt") String jwtToken,
            @Body JsonObject params);

    /**
     * A POST without a Body parameter, so Retrofit sends an empty request body.
     */
    @POST("delete_profile_by_id/{id}")
    Call<JsonObject> deleteProfileById(
            @Header("mw-jwt") String jwtToken,
            @Path("id") String id);

    @GET("list_profiles/app_list/{sort}")
    Call<JsonObject> listProfiles(
            @Header("mw-jwt") String jwtToken,
            @Path("sort") String sort);

    /**
     * Page and size are appended as query parameters, alongside the ones MWRetrofit adds to every
     * request.
     */
    @GET("list_profiles_page/{sort}/{order}/{filter}")
    Call<JsonObject> listProfilesPage(
            @Header("mw-jwt") String jwtToken,
            @Path("sort") String sort,
            @Path("order") String order,
            @Path("filter") String filter,
            @Query("page") int page,
            @Query("size") int size);

    /**
     * The trailing slash is part of the requested path, unlike the paging variant above.
     */
    @GET("list_profiles_sort/app_list/{sort}/{order}/{filter}/")
    Call<JsonObject> listProfilesSort(
            @Header("mw-jwt") String jwtToken,
            @Path("sort") String sort,
            @Path("order") String order,
            @Path("filter") String filter);

    @GET("list_profile/{profile_id}")
    Call<JsonObject> getProfile(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String id);

    @POST("update_profile/{profile_id}")
    Call<JsonObject> updateProfile(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String id,
            @Body JsonObject params);

    @GET("get_profile_info_by_id/{profile_id}")
    Call<JsonObject> getProfileInfoById(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String id);

    @GET("get_profile_photos_by_id/{profile_id}")
    Call<JsonObject> getProfilePhotosById(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String id);

    @GET("get_profile_abc_joint_photos_by_id/{profile_id}")
    Call<JsonObject> getJointPhotosById(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String id);

    @POST("delete_user_photos_of_profile/{profile_id}")
    Call<JsonObject> deleteProfilePhotos(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String id);

    /**
     * Takes no token; the client id and key are sent as URL-encoded path segments.
     */
    @GET("check_sdk/{client_id}/{api_key}")
    Call<JsonObject> checkSdk(
            @Path("client_id") String clientId,
            @Path("api_key") String apiKey);

    /**
     * Uses POST and carries a JSON body, unlike the GET lookups for a profile.
     */
    @POST("get_measurements_by_profile_id/{profile_id}")
    Call<JsonObject> getMeasurementsById(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String profileId,
            @Body JsonObject params);

    @POST("update_measurements/{profile_id}")
    Call<JsonObject> updateMeasurements(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String profileId,
            @Body JsonObject params);

    /**
     * Like the delete calls, a POST with no Body parameter, sent with an empty body.
     */
    @POST("get_remarks_by_profile_id/{profile_id}")
    Call<JsonObject> getRemarks(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String profileId);

    @POST("update_remarks/{profile_id}")
    Call<JsonObject> updateRemarks(
            @Header("mw-jwt") String jwtToken,
            @Path("profile_id") String profileId,
            @Body JsonObject params);

    /**
     * Needs no token, so it can be called before signing in.
     */
    @GET("get_app_config")
    Call<JsonObject> getAppConfig();

    @POST("register_mirror")
    Call<JsonObject> registerMirror(
            @Header("mw-jwt") String jwtToken,
            @Body JsonObject params);
}
