/*
 * Declares Retrofit calls that fetch an endpoint list as JSON and stream a file download, each
 * from a caller-supplied relative path.
 */
package com.galsanix.sdk.api;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.Call;

/**
 * EndPoint web service API.
 */
public interface EPWebservice {
    @GET("{endpoints_json}")
    Call<JsonObject> getEndPoints(@Path(value = "endpoints_json", encoded = true) String url);

    /**
     * With Streaming the body arrives unbuffered, so the caller must read and close it.
     */
    @Streaming
    @GET("{uri}")
    Call<ResponseBody> download(
            @Header("name") String name,
            @Header("times") int times,
            @Path(value = "uri", encoded = true) String uri);
}
