/*
 * Checks that MediaSessionHelper, polled through dispatchUpdate, tells its listener about metadata
 * and playback state only when they differ from the last poll. A Robolectric controller, playing
 * at 1500 ms with a first song, is added to the shadowed session manager. The singleton's listener
 * field is then set directly. The test polls twice with nothing changed and once after a new song.
 */
package app.mediasession;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaController;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionHelperTest {

    /**
     * Builds metadata with a title, an artist and a duration in milliseconds.
     */
    static MediaMetadata song(String title, String artist, long duration) {
        return new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                .build();
    }

    @Test
    public void listenerHearsEachMetadataAndStateChangeOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // A controller for a fresh session; its shadow replaces the state and metadata the helper
        // reads.
        MediaController controller = new MediaController(context, new MediaSession(context, "player").getSessionToken());
        ShadowMediaController player = shadowOf(controller);
        player.setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 1500, 1f).build());
        player.setMetadata(song("First", "Band", 180000));
        // Adds the controller to the shadowed session manager; the test relies on the helper
        // finding it there.
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(controller);

        List<String> heard = new ArrayList<>();
        MediaSessionHelper helper = MediaSessionHelper.getInstance();
        helper.listener = new MediaSessionListener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                heard.add("state " + state);
            }

            @Override
            public void onMetadataChanged(String title, String subtitle, long pos, long duration) {
                // Recorded as "title/subtitle pos/duration", so the expected strings show the
                // artist arriving as the subtitle.
                heard.add(title + "/" + subtitle + " " + pos + "/" + duration);
            }
        };

        // Two polls of an unchanged session, then a new song
        helper.dispatchUpdate(context);
        helper.dispatchUpdate(context);
        player.setMetadata(song("Second", "Band", 200000));
        helper.dispatchUpdate(context);

        // The first poll reports metadata and then state, and the second poll reports nothing. The
        // third reports only the new song, still at position 1500, since the state did not change.
        // The list is unsorted, so this order is part of the check.
        assertEquals(Arrays.asList("First/Band 1500/180000", "state " + PlaybackState.STATE_PLAYING,
                "Second/Band 1500/200000"), heard);
    }
}
