/*
 * Holds a remote caller's package name, pid and uid, with value equality in which a negative pid
 * is ignored.
 */
package app.media;

import android.text.TextUtils;

import java.util.Objects;

public class RemoteUserBase implements UserInfoCompat {
    public String packageName;
    public int pid;
    public int uid;

    public RemoteUserBase(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof RemoteUserBase)) {
            return false;
        } else {
            RemoteUserBase remoteUserBase = (RemoteUserBase) object;
            int thisPid = pid;
            // The pid is only compared when both sides know it
            return (thisPid < 0 || remoteUserBase.pid < 0) ? !(!TextUtils.equals(packageName, remoteUserBase.packageName) || uid != remoteUserBase.uid) : !(!TextUtils.equals(packageName, remoteUserBase.packageName) || thisPid != remoteUserBase.pid || uid != remoteUserBase.uid);
        }
    }

    @Override
    public int hashCode() {
        // pid stays out of the hash because equals can ignore it: the same package and uid with
        // pid -1 on one side and 42 on the other are equal, so they must hash alike.
        return Objects.hash(packageName, uid);
    }
}
