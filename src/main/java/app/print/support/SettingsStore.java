package app.print.support;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.List;

/**
 * The SDK's persistent key-value store (device cache, log path), kept in SharedPreferences of the
 * context in DeviceManagerState. Lists of maps are stored as JSON.
 */
public class SettingsStore {
    public static SettingsStore instance;
    public static final Integer lock = 1;
    public static final String PREFS_NAME = "ICDeviceManagerSettings";

    public static SettingsStore getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SettingsStore();
            }
        }
        return instance;
    }

    public SharedPreferences prefs() {
        // Looked up on every call, so DeviceManagerState must hold a context before any read or
        // write.
        return DeviceManagerState.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // apply() writes to disk in the background, while a read right after already sees the new
        // value from memory.
        prefs().edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // A missing key reads as an empty string, not null.
        return prefs().getString(key, "");
    }

    /** 0 when the key was never written. */
    public Integer getInt(String key) {
        return prefs().getInt(key, 0);
    }

    public void putInt(String key, Integer value) {
        prefs().edit().putInt(key, value).apply();
    }

    public void putList(String key, List<?> list) {
        // Stored as the JSON array's text, so getString on the same key returns that JSON.
        prefs().edit().putString(key, new JSONArray(list).toString()).apply();
    }

    /** null when the key was never written; maps and lists come back as Map and List. */
    public List<Object> getList(String key) {
        String json = prefs().getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return CommonUtils.jsonArrayToList(new JSONArray(json));
        } catch (JSONException e) {
            // A value that is not a JSON array reads the same as a missing key.
            return null;
        }
    }
}
