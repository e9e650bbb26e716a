/*
 * Wraps one host's HTTP calls. The constructor builds a single MWWebservice through MWRetrofit.
 * validation runs its call on the calling thread, and the other calls go through enqueue, which
 * runs them asynchronously and hands each answer to the callback as either a converted result or
 * an MWApiError. The token is only stored here and read back by callers.
 */
package com.galsanix.sdk;

import com.galsanix.sdk.api.MWRetrofit;
import com.galsanix.sdk.api.MWWebservice;
import com.galsanix.sdk.callbacks.MWApiCallback;
import com.galsanix.sdk.callbacks.errors.MWApiError;
import com.galsanix.sdk.utils.MWJsonUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.function.Function;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Client of one API host (MWWebservice through MWRetrofit). It keeps the token that the profile
 * calls send in the "mw-jwt" header.
 */
public class MWApi {
    private final MWWebservice mWebservice;
    private String mToken;

    public MWApi(String clientId, String baseUrl) {
        // Every call below goes through this one service, so the client id and base URL are fixed
        // for the life of the instance.
        mWebservice = new MWRetrofit(clientId, baseUrl).getRetrofit().create(MWWebservice.class);
    }

    /**
     * Blocks the calling thread; true when the host answers the validation call with success.
     */
    public boolean validation() {
        try {
            // Only IOException is caught, so a network failure gives false, while any other
            // exception from execute reaches the caller.
            return mWebservice.validation().execute().isSuccessful();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reports the host's "valid" answer for this client id and API key.
     */
    public void checkSdk(String clientId, String apiKey, MWApiCallback<Boolean> callback) {
        // false is passed as the fallback, for a body whose "valid" entry is missing or not a
        // boolean.
        enqueue(mWebservice.checkSdk(clientId, apiKey), callback,
                body -> MWJsonUtils.getBoolean(body.get("valid"), false));
    }

    /**
     * Hands over the app config object as the host sends it.
     */
    public void getAppConfig(MWApiCallback<JsonObject> callback) {
        enqueue(mWebservice.getAppConfig(), callback, body -> body);
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    private static <T> void enqueue(Call<JsonObject> call, MWApiCallback<T> callback,
                                    Function<JsonObject, T> result) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                // A 2xx answer without a body still fails and reaches the callback as PARSE_ERROR.
                // A non-2xx answer is ERROR_CODE. Both carry the HTTP code and message.
                if (response.isSuccessful() && body != null) {
                    callback.onSuccess(result.apply(body));
                    return;
                }
                MWApiError error = new MWApiError(response.isSuccessful()
                        ? MWApiError.Reason.PARSE_ERROR : MWApiError.Reason.ERROR_CODE);
                error.setCode(response.code());
                error.setMsg(response.message());
                callback.onError(error);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The first matching class wins: a timeout gives CONNECT_TIMEOUT, a refused
                // connection CONNECT_ERROR, a JSON failure PARSE_ERROR, and anything else
                // BAD_NETWORK. No HTTP code is set on this path.
                MWApiError error = new MWApiError(t instanceof SocketTimeoutException
                        ? MWApiError.Reason.CONNECT_TIMEOUT : t instanceof ConnectException
                        ? MWApiError.Reason.CONNECT_ERROR : t instanceof JsonParseException
                        ? MWApiError.Reason.PARSE_ERROR : MWApiError.Reason.BAD_NETWORK);
                // String.valueOf turns a missing message into the text "null" instead of a null
                // field.
                error.setMsg(String.valueOf(t.getMessage()));
                callback.onError(error);
            }
        });
    }
}
