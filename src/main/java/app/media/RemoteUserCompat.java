/*
 * Wraps a caller identity in a delegate chosen by platform level: SDK 28 and later get the variant
 * holding a platform RemoteUserInfo, earlier levels the plain record. Both constructors reject a
 * null or empty package name first, and equality and hashing defer to the delegate.
 */
package app.media;

import android.media.session.MediaSessionManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.Objects;

public final class RemoteUserCompat {
    public UserInfoCompat impl;

    public RemoteUserCompat(String packageName, int pid, int uid) {
        Objects.requireNonNull(packageName, "package shouldn't be null");
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName should be nonempty");
        } else if (Build.VERSION.SDK_INT >= 28) {
            impl = new RemoteUserApi28(packageName, pid, uid);
        } else {
            impl = new RemoteUserBase(packageName, pid, uid);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RemoteUserCompat)) {
            return false;
        }
        RemoteUserCompat remoteUserCompat = (RemoteUserCompat) obj;
        // Both delegate types share RemoteUserBase.equals, so they compare by package, uid and,
        // when both are known, pid.
        return impl.equals(remoteUserCompat.impl);
    }

    @Override
    public int hashCode() {
        return impl.hashCode();
    }

    /**
     * No SDK check is made here, since RemoteUserInfo exists only from SDK 28.
     */
    public RemoteUserCompat(MediaSessionManager.RemoteUserInfo remoteUserInfo) {
        String packageNameOf = RemoteUserApi28.packageNameOf(remoteUserInfo);
        Objects.requireNonNull(packageNameOf, "package shouldn't be null");
        if (TextUtils.isEmpty(packageNameOf)) {
            throw new IllegalArgumentException("packageName should be nonempty");
        } else {
            impl = new RemoteUserApi28(remoteUserInfo);
        }
    }
}
