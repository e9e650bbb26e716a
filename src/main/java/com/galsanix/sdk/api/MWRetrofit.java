/*
 * Builds the Retrofit instance for the main web service once, in the constructor, and hands it out
 * through getRetrofit. An application interceptor appends the client id and device details as
 * query parameters and adds JSON headers to each request. A network interceptor then logs the
 * traffic when debug logging is enabled for the tag.
 */
package com.galsanix.sdk.api;

import android.os.Build;
import android.util.Log;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * MW Retrofit object.
 */
public class MWRetrofit {
    private final Retrofit mRetrofit;

    public MWRetrofit(final String clientId, String baseUrl) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(message -> Log.d("MWHttpLogger", message));
        // Bodies are logged only when the MWHttpLogger tag is loggable at DEBUG, for example after
        // setting the log.tag.MWHttpLogger property to DEBUG; otherwise nothing is logged.
        interceptor.setLevel(Log.isLoggable("MWHttpLogger", Log.DEBUG)
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // Registered as an application interceptor, so it runs before the network-level logger
        // below, which therefore sees the URL and headers with these additions.
        client.addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request
                    .url()
                    .newBuilder()
                    .addQueryParameter("client_id", clientId)
                    .addQueryParameter("os", "android")
                    .addQueryParameter("os_ver", Build.VERSION.RELEASE)
                    .addQueryParameter("brand", Build.BRAND)
                    .addQueryParameter("model", Build.MODEL)
                    .addQueryParameter("sdk_ver", "4.0.1")
                    .build();

            Request.Builder request2 = request
                    .newBuilder()
                    .addHeader("Accept", "application/json")
                    .addHeader("Content-Type", "application/json")
                    .url(url);

            return chain.proceed(request2.build());
        });
        client.addNetworkInterceptor(interceptor);

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client.build());
        // Retrofit rejects a base URL whose path does not end in a slash.
        builder.baseUrl(baseUrl);

        mRetrofit = builder.build();
    }

    public Retrofit getRetrofit() {
        return mRetrofit;
    }
}
