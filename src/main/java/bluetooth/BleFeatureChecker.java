/*
 * Lazily creates one shared checker that reports whether the device's package manager declares the
 * Bluetooth Low Energy system feature.
 */
package bluetooth;

import android.content.Context;
import android.content.pm.PackageManager;

public class BleFeatureChecker {
    public static BleFeatureChecker instance;

    public static BleFeatureChecker getInstance() {
        // The outer test skips locking once the instance exists, and the inner test stops two
        // racing threads from each building one.
        if (instance == null) {
            synchronized (BleFeatureChecker.class) {
                if (instance == null) {
                    instance = new BleFeatureChecker();
                }
            }
        }
        return instance;
    }

    public boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

}
