package app.media;

/**
 * Identity of a remote media-session user, held by RemoteUserCompat; equals and hashCode compare it.
 */
public interface UserInfoCompat {
}
