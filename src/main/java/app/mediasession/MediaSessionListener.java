/*
 * Callbacks that receive polled media session changes.
 */
package app.mediasession;

public interface MediaSessionListener {
    /**
     * Receives -1 on each poll while no session is active.
     */
    public void onPlaybackStateChanged(int state);
    public void onMetadataChanged(String title, String subtitle, long pos, long duration);

}
