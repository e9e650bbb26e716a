/*
 * Requests and abandons audio focus from one call per direction, using the request-object path
 * through AudioManagerCompat on SDK 26 and later and the listener-based AudioManager calls below
 * it. Both entry points throw IllegalArgumentException for a null manager or request before
 * choosing a path. The nested class passes an AudioFocusRequest straight to the SDK 26
 * AudioManager methods.
 */
package app.media;

import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

public final class AudioFocusHelper {

    public static int abandonAudioFocusCompat(AudioManager audioManager, AudioFocusRequestCompat focusRequest) {
        if (audioManager == null) {
            throw new IllegalArgumentException("AudioManager must not be null");
        } else if (focusRequest == null) {
            throw new IllegalArgumentException("AudioFocusRequestCompat must not be null");
        } else if (Build.VERSION.SDK_INT >= 26) {
            return AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest);
        } else {
            // Before SDK 26, focus is released by listener, so the listener stored in the request
            // is the one passed here.
            return audioManager.abandonAudioFocus(focusRequest.getOnAudioFocusChangeListener());
        }
    }

    public static int requestAudioFocusCompat(AudioManager audioManager, AudioFocusRequestCompat focusRequest) {
        if (audioManager == null) {
            throw new IllegalArgumentException("AudioManager must not be null");
        } else if (focusRequest == null) {
            throw new IllegalArgumentException("AudioFocusRequestCompat must not be null");
        } else if (Build.VERSION.SDK_INT >= 26) {
            return AudioManagerCompat.requestAudioFocus(audioManager, focusRequest);
        } else {
            // The legacy request takes a stream type instead of attributes, so the stream type is
            // derived from the request's audio attributes.
            return audioManager.requestAudioFocus(focusRequest.getOnAudioFocusChangeListener(), focusRequest.getAudioAttributesCompat().getLegacyStreamType(), focusRequest.getFocusGain());
        }
    }

    public static class AudioFocusApi26 {
        public static int abandonFocusRequest(AudioManager am, AudioFocusRequest audioFocusRequest) {
            return am.abandonAudioFocusRequest(audioFocusRequest);
        }

        public static int requestFocusRequest(AudioManager am, AudioFocusRequest audioFocusRequest) {
            return am.requestAudioFocus(audioFocusRequest);
        }
    }
}
