/*
 * Builds a Retrofit client for the endpoint service and fetches the production endpoint list.
 * request creates a new client on every call and runs the endpoints request synchronously, so it
 * blocks and must run off the main thread. It then reduces the reply to the array stored under the
 * "prod" key.
 */
package com.galsanix.sdk.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Helper class to fetch the production endpoints.
 */
public class EndPoint {
    /**
     * Returns an empty array instead of throwing in three cases: an I/O failure, a null body (as
     * Retrofit gives for a non-2xx status), or a body without "prod". A "prod" value that is not
     * an array makes getAsJsonArray throw.
     */
    private static JsonArray executeWebservice(Call<JsonObject> call) {
        Response<JsonObject> response;

        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();

            return new JsonArray();
        }

        JsonObject json = response.body();

        if (json != null && json.has("prod")) {
            return json.get("prod").getAsJsonArray();
        } else {
            return new JsonArray();
        }
    }

    public static EPWebservice getWebservice(String url) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Log.d("MWHttpLogger", message));
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.addNetworkInterceptor(interceptor);

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(client.build());
        builder.baseUrl(url);
        builder.addConverterFactory(GsonConverterFactory.create());
        // Callbacks run on the main thread, as Retrofit runs them on Android; DownloadService's
        // bookkeeping relies on it.
        builder.callbackExecutor(new Handler(Looper.getMainLooper())::post);

        return builder.build().create(EPWebservice.class);
    }

    public static JsonArray request(String baseUrl, String endPointsJson) {
        return executeWebservice(getWebservice(baseUrl).getEndPoints(endPointsJson));
    }
}
