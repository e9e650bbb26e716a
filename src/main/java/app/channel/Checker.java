package app.channel;

import android.content.Context;

import bluetooth.BleFeatureChecker;
import bluetooth.BlePermissionUtils;

/**
 * Answers the channel's "check": whether the app can scan, that is, the device has Bluetooth Low
 * Energy and the app holds the permissions a scan needs.
 */
public class Checker {
    private final Context context;

    public Checker(Context context) {
        this.context = context;
    }

    public boolean check() {
        // Both must hold. Because of &&, the permission check is skipped on devices without
        // Bluetooth Low Energy.
        return BleFeatureChecker.getInstance().isBleSupported(context)
                && BlePermissionUtils.hasBlePermissions(context);
    }
}
