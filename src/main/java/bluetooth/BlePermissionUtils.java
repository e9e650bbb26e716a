/*
 * Decides whether the app can use Bluetooth Low Energy by combining runtime permission checks with
 * the state of the location service. On API 31 and up it needs the three Bluetooth runtime
 * permissions to be granted. Below 31 it needs fine location granted and the GPS or network
 * location provider switched on.
 */
package bluetooth;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

public class BlePermissionUtils {

    public static final String[] locationPermissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };

    public static final String[] bluetoothPermissions = new String[] {
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT };

    /**
     * A null context returns false before any permission or location lookup, so isLocationEnabled
     * never sees null from here.
     */
    public static boolean hasBlePermissions(Context context) {
        boolean hasPermission = false;
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 31) {
            hasPermission = hasPermissions(context, bluetoothPermissions);
        } else {
            if (hasPermissions(context, locationPermissions) && isLocationEnabled(context)) {
                hasPermission = true;
            } else {
                hasPermission = false;
            }
        }

        return hasPermission;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Below API 23 permissions are granted at install time, so every list counts as granted; a
        // null or empty list also returns true.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (context == null) {
            return false;
        }
        if (permissions != null && permissions.length > 0) {
            // Stops at the first permission not granted, so every entry must be granted for true.
            for (String permission : permissions) {
                int result = context.checkSelfPermission(permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * On API 31 and up this returns true without a lookup. Below that, context must not be null,
     * because getSystemService is called on it.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 31) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled && !network_enabled) {
            return false;
        } else {
            return true;
        }
    }
}
