package app.mediasession;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.util.Log;

import java.util.List;

/**
 * Singleton that polls the active media session and reports title, subtitle and playback state
 * changes to a single listener.
 */
public class MediaSessionHelper {
    public static MediaSessionHelper instance;
    public String lastTitle,lastSubtitle;
    /**
     * -1 means no state has been reported yet, the same value sent to the listener when no session
     * is active.
     */
    public int lastState=-1;

    public MediaSessionListener listener;

    public static MediaSessionHelper getInstance() {
        if (instance == null) instance = new MediaSessionHelper();
        return instance;
    }

    public Thread pollThread;

    // Polls the active media session once per second.
    private void pollLoop(Context context) {
        while (true) {
            // Any exception is printed and the loop keeps going, so one failing poll never stops
            // the thread; it still waits a second before the next poll.
            try {
                dispatchUpdate(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    // Returns the first active session that reports a playback state, or null.
    public MediaController getActiveController(Context context) {
        MediaSessionManager msm = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // A normal app sees the sessions only through its enabled notification listener.
        List<MediaController> controllers = msm.getActiveSessions(new ComponentName(context, MediaNotificationListener.class));
        MediaController best = null;
        // Sessions come in priority order, so the first one that reports a playback state wins.
        for (MediaController controller : controllers) {

            if(controller.getPlaybackState()!=null) {
                best=controller;
                break;
            }

        }
        return best;
    }

    public void start(MediaSessionListener listener,Context context) {
        this.listener=listener;
        // Only the first call starts a poll thread; later calls just replace the listener the
        // running thread reports to.
        if(pollThread==null){
            pollThread = new Thread(()->pollLoop(context));
            pollThread.start();
        }
    }

    public void skipToNext(Context context) {
        MediaController c = getActiveController(context);
        if (c != null) {
            c.getTransportControls().skipToNext();
            // Pushes an update right away so the listener does not wait up to a second for the
            // next poll.
            dispatchUpdate(context);
        }
    }

    public void pause(Context context) {
        MediaController c = getActiveController(context);
        if (c != null) {
            c.getTransportControls().pause();
            dispatchUpdate(context);
        }
    }

    public void play(Context context) {
        MediaController c = getActiveController(context);
        if (c != null) {
            c.getTransportControls().play();
            dispatchUpdate(context);
        }
    }

    public void skipToPrevious(Context context) {
        MediaController c = getActiveController(context);
        if (c != null) {
            c.getTransportControls().skipToPrevious();
            dispatchUpdate(context);
        }
    }

    public void seekTo(Context context,long position) {
        MediaController c = getActiveController(context);
        if (c != null) {

            Log.e("MediaSessionHelper","seekTo: "+position);
            c.getTransportControls().seekTo(position);
            dispatchUpdate(context);
        }
    }

    public final void dispatchUpdate(Context context) {
        MediaController c= getActiveController(context);
        if(c!=null){

            if(c.getMetadata()!=null){
                String title="";
                if(c.getMetadata().getDescription().getTitle()!=null) {
                    title = c.getMetadata().getDescription().getTitle().toString();
                }
                String subtitle="";
                if(c.getMetadata().getDescription().getSubtitle()!=null) {
                    subtitle = c.getMetadata().getDescription().getSubtitle().toString();
                }
                if(!title.equals(lastTitle)||!subtitle.equals(lastSubtitle)){
                    lastTitle=title;
                    lastSubtitle=subtitle;
                    listener.onMetadataChanged(title,subtitle, c.getPlaybackState().getPosition(), c.getMetadata().getLong(MediaMetadata.METADATA_KEY_DURATION));
                }
            }
            if(c.getPlaybackState()!=null){
                int state = c.getPlaybackState().getState();
                // Each distinct state is reported once; repeats across polls are dropped.
                if(state!=lastState){
                    lastState=state;
                    listener.onPlaybackStateChanged(state);
                }
            }
        }else{
            // Sent on every call while no session is active, so the listener gets -1 once per
            // poll; the last reported values are cleared so a returning session is reported again.
            lastState=-1;
            lastTitle=null;
            lastSubtitle=null;
            listener.onPlaybackStateChanged(-1);
        }
    }
}
