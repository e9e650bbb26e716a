package app.mediasession;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener. Once the user enables it, MediaSessionHelper may read the
 * active media sessions through its component name.
 */
public class MediaNotificationListener extends NotificationListenerService {
}
