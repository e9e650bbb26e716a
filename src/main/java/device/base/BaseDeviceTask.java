/*
 * Each DeviceWorker callback override forwards to a matching empty hook that a subclass overrides.
 * The lifecycle overrides route to start, stop and release. stop, release and onSetting call the
 * superclass versions directly, because calling the overridden ones would loop back into
 * themselves.
 */
package device.base;

import app.ble.BleCharacteristic;
import app.ble.BleConstants;
import app.event.SettingCodes.SettingPublishCode;

import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;

import java.util.List;

/**
 * Base of the firmware-upgrade workers. WorkerManager drives it like any DeviceWorker; this class
 * hands the DeviceWorker hooks to the task's own: start when ready, stop when asked to disconnect,
 * release when closed.
 */
public class BaseDeviceTask extends DeviceWorker {
    /** Set once the task was asked to stop, so a later disconnect ends it instead of reconnecting. */
    public boolean stopped;

    public void start() {
    }

    public void stop() {
        // The flag is set before disconnecting, so callbacks raised by the disconnect already see
        // the task as stopped.
        stopped = true;
        // super is required here: this.disconnect() is overridden to call stop(), which would
        // recurse without end.
        super.disconnect();
    }

    public void release() {
        // super.close() is used for the same reason, since close() here calls release().
        super.close();
    }

    public void finish() {
        finishWork();
    }

    /** A write that BleHandler sends after delayMs milliseconds. */
    public void writeData(byte[] data, String serviceUuid, String characteristicUuid,
            BleConstants.WriteType writeType, int delayMs) {
        writeValue(data, serviceUuid, characteristicUuid, writeType, delayMs);
    }

    /**
     * The hooks do nothing by default, so a subclass overrides only the events it needs.
     */
    public void onBleStateChanged(ICBleState state) {
    }

    public void onConnectStateChanged(ICDeviceConnectState state, Exception error) {
    }

    public void onDiscoverServices(List<String> services, Exception error) {
    }

    public void onDiscoverCharacteristics(String serviceUuid, List<BleCharacteristic> characteristics,
            Exception error) {
    }

    public void onNotifyStateChanged(String serviceUuid, BleCharacteristic characteristic, Exception error) {
    }

    public void onCharacteristicValue(byte[] value, String serviceUuid, BleCharacteristic characteristic,
            Exception error) {
    }

    public void onCharacteristicWrite(String serviceUuid, BleCharacteristic characteristic, Exception error) {
    }

    public void onSetting(Integer id, SettingPublishCode code, Object data) {
        // Falls back to DeviceWorker's own handling of unknown settings. Calling
        // this.handleUnsupportedSetting would come back here and loop.
        super.handleUnsupportedSetting(id, code, data);
    }

    @Override
    public void onReady() {
        start();
    }

    @Override
    public void disconnect() {
        // Routing through stop() sets the stopped flag on every disconnect request, including ones
        // made by WorkerManager.
        stop();
    }

    @Override
    public void close() {
        release();
    }

    @Override
    public void onStateChanged(ICBleState state) {
        onBleStateChanged(state);
    }

    @Override
    public void onConnectChanged(ICDeviceConnectState state, Exception error) {
        onConnectStateChanged(state, error);
    }

    @Override
    public void onServicesDiscovered(List<String> serviceUUIDs, Exception error) {
        onDiscoverServices(serviceUUIDs, error);
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<BleCharacteristic> characteristics,
            Exception error) {
        onDiscoverCharacteristics(serviceUUID, characteristics, error);
    }

    @Override
    public void onNotifyChanged(String serviceUuid, BleCharacteristic characteristic, Exception error) {
        onNotifyStateChanged(serviceUuid, characteristic, error);
    }

    @Override
    public void onDataRead(byte[] data, String serviceUuid, BleCharacteristic characteristic, Exception error) {
        onCharacteristicValue(data, serviceUuid, characteristic, error);
    }

    @Override
    public void onDataWritten(String serviceUuid, BleCharacteristic characteristic, Exception error) {
        onCharacteristicWrite(serviceUuid, characteristic, error);
    }

    @Override
    public void handleUnsupportedSetting(Integer id, SettingPublishCode code, Object data) {
        // Subclasses see unsupported settings through onSetting, whose default hands them back to
        // DeviceWorker.
        onSetting(id, code, data);
    }
}
