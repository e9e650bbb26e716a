/*
 * Null-tolerant lookups of GATT services and characteristics, plus calls by reflection to a
 * scanner "cleanup" method and a GATT "refresh" method that are not part of the public API. Every
 * reflective failure is caught and logged at info level under TAG, so none of these methods throws
 * to its caller.
 */
package bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

public class GattUtils {
    public static final String TAG = "sg.h";

    /**
     * getMethod finds only public no-argument methods named "cleanup". A missing method or a
     * failed invoke is logged and ignored, and a null scanner does nothing.
     */
    public static void cleanupScanner(BluetoothLeScanner scanner) {
        if (scanner != null) {
            try {
                Method initializeScanners = scanner.getClass().getMethod("cleanup");
                initializeScanners.invoke(scanner);
            } catch (Exception e) {
                Log.i(TAG, "An exception occured while cleanup device");
            }
        }
    }

    /**
     * A null gatt gives null, so the result can go straight into findCharacteristic, which also
     * returns null for a null service.
     */
    public static BluetoothGattService findService(BluetoothGatt gatt, UUID serviceUUID) {
        BluetoothGattService result = null;
        if (gatt != null) {
            result = gatt.getService(serviceUUID);
        }
        return result;
    }

    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGattService gattService, UUID characteristicUUID) {
        BluetoothGattCharacteristic result = null;
        if (gattService != null) {
            result = gattService.getCharacteristic(characteristicUUID);
        }
        return result;
    }

    /**
     * Returns the Boolean the reflective refresh call returns. It returns false when gatt is null
     * or when looking up or invoking the method throws.
     */
    public static boolean refreshGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method localMethod = gatt.getClass().getMethod("refresh");
                if (localMethod != null) {
                    return (Boolean) localMethod.invoke(gatt);
                }
            } catch (Exception localException) {
                Log.i(TAG, "An exception occured while refreshing device");
            }
        }
        return false;
    }
}
