/*
 * Describes an API failure as a fixed Reason plus an optional numeric code and message. It also
 * maps known service codes to English text through a shared static table.
 */
package com.galsanix.sdk.callbacks.errors;

import java.util.HashMap;
import java.util.Map;

/**
 * MWApiError
 */
public class MWApiError {
    /**
     * Filled once by the static block below; as a public HashMap, other code can also add entries,
     * and getCodeMessage will then return them.
     */
    public static final Map<Integer, String> codes = new HashMap<>();

    public enum Reason {
        FAILED,
        ERROR_CODE,
        NO_TOKEN,
        PARSE_ERROR,
        BAD_NETWORK,
        CONNECT_ERROR,
        CONNECT_TIMEOUT,
        PARAM_ERROR,
        NOT_READY,
        PERMISSION_DENIED,
        UNKNOWN_ERROR
    }

    static {
        codes.put(0, "OK");
        codes.put(91010, "name is empty");
        codes.put(91012, "weight must in 20.0..400.0");
        codes.put(91013, "height must in 0.6..3.0");
        codes.put(91014, "gender must m or f");
        codes.put(91015, "front photo is empty");
        codes.put(91016, "side photo is empty");
        codes.put(92001, "resource not ready");
    }

    /**
     * Returns "unknown" for any code absent from the table, e.g. 91011, which falls between the
     * listed name and weight codes.
     */
    public static String getCodeMessage(int code) {
        if (codes.containsKey(code)) return codes.get(code);
        return "unknown";
    }

    private final Reason mReason;
    /**
     * A code of 0 and an empty message remain until setCode and setMsg are called, and 0 maps to
     * "OK" in the table.
     */
    private int mCode = 0;
    private String mMsg = "";

    public MWApiError(Reason reason) { mReason = reason; }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public Reason getReason() {
        return mReason;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }
}
