/*
 * Extends the base caller record with a platform MediaSessionManager.RemoteUserInfo, either built
 * from package, pid and uid or taken as given, with the base fields filled from the same values.
 * Equality and hashing are inherited, so the platform object takes no part in them.
 */
package app.media;

import android.media.session.MediaSessionManager;

public final class RemoteUserApi28 extends RemoteUserBase {
    public final MediaSessionManager.RemoteUserInfo remoteUserInfo;

    public RemoteUserApi28(String packageName, int pid, int uid) {
        super(packageName, pid, uid);
        remoteUserInfo = new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static String packageNameOf(MediaSessionManager.RemoteUserInfo remoteUserInfo) {
        return remoteUserInfo.getPackageName();
    }

    public RemoteUserApi28(MediaSessionManager.RemoteUserInfo remoteUserInfo) {
        super(remoteUserInfo.getPackageName(), remoteUserInfo.getPid(), remoteUserInfo.getUid());
        this.remoteUserInfo = remoteUserInfo;
    }
}
