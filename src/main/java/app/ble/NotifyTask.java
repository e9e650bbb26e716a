/*
 * Takes every argument of BleHandler.callPostSetNotify when it is built and keeps it in a final
 * field. run passes them on unchanged, in constructor order, so the task does no work of its own.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import app.print.support.ThreadManager;

/**
 * Runs on the per-device indicate thread: waits for the descriptor write, then posts the
 * set-notify result (BleHandler.callPostSetNotify).
 */
public class NotifyTask implements ThreadManager.Task {
    public final BleHandler handler;
    public final String characteristicUuid;
    public final BluetoothGattCharacteristic characteristic;
    public final String serviceUuid;
    public final boolean enable;
    /**
     * If cancel() is never called on this waiter, prepare() blocks for good, and so does the
     * thread that waits on it.
     */
    public final IndicateWaiter indicateWaiter;
    public final String indicateKey;
    public final String identifier;
    /**
     * Fixed when the task is built, before the descriptor write is confirmed.
     */
    public final boolean success;
    public final BleDevice bleDevice;

    public NotifyTask(BleHandler handler, String characteristicUuid, BluetoothGattCharacteristic characteristic,
            String serviceUuid, boolean enable, IndicateWaiter indicateWaiter, String indicateKey, String identifier,
            boolean success, BleDevice bleDevice) {
        this.handler = handler;
        this.characteristicUuid = characteristicUuid;
        this.characteristic = characteristic;
        this.serviceUuid = serviceUuid;
        this.enable = enable;
        this.indicateWaiter = indicateWaiter;
        this.indicateKey = indicateKey;
        this.identifier = identifier;
        this.success = success;
        this.bleDevice = bleDevice;
    }

    @Override
    public void run() {
        // callPostSetNotify is static, so the handler goes in as its first argument.
        BleHandler.callPostSetNotify(handler, characteristicUuid, characteristic, serviceUuid, enable, indicateWaiter,
                indicateKey, identifier, success, bleDevice);
    }
}
