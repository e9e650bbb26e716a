/*
 * Checks the AudioFocusHelper compat wrappers against Robolectric's shadow audio manager. A
 * transient-gain focus request is made and then abandoned. The platform request the shadow records
 * on the request call must be the very object passed on abandon.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import androidx.media.AudioFocusRequestCompat;
import androidx.media.AudioManagerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {

    @Test
    public void requestsAndAbandonsTheSameFocusRequest() {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = focusChange -> { };
        // The listener is set so the test can check it reaches the platform request unchanged.
        AudioFocusRequestCompat request = new AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN_TRANSIENT)
                .setOnAudioFocusChangeListener(listener)
                .build();
        ShadowAudioManager shadow = shadowOf(audioManager);
        // The shadow answers the next request with this result, so the assertion checks that the
        // helper passes it through.
        shadow.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, AudioFocusHelper.requestAudioFocusCompat(audioManager, request));
        // The shadow keeps the platform AudioFocusRequest built from the compat one; its gain must
        // match the compat builder's.
        AudioFocusRequest requested = shadow.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, requested.getFocusGain());
        assertSame(listener, shadow.getLastAudioFocusRequest().listener);

        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, AudioFocusHelper.abandonAudioFocusCompat(audioManager, request));
        // assertSame means abandoning uses the same platform request instance as requesting, not
        // an equal copy.
        assertSame(requested, shadow.getLastAbandonedAudioFocusRequest());
    }
}
