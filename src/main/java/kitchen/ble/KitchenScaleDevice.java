/*
 * Drives a kitchen scale over BLE as a DeviceWorker: onReady creates the kitchen-scale protocol
 * and connects, and the connect, discover-services and discover-characteristics callbacks then run
 * in that order until the worker sets the unit, enables notifications and reports Connected.
 * Incoming notifications go through onDataRead into the protocol's packet assembler, and
 * handlePacket decodes the finished packets into unit updates or ICKitchenScaleData weight events.
 * Outgoing commands (unit, tare, power off, weight, nutrition facts) are built as parameter maps
 * that protocol.encodeData turns into bytes, each written without response. Settings from the
 * event layer reach these commands through handleUnsupportedSetting, which always publishes a
 * result code.
 */
package kitchen.ble;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.model.data.ICKitchenScaleData;
import cn.galvilio.icdevicemanager.model.device.ICNutritionFact;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICBleState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICDeviceConnectState;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICKitchenScaleNutritionFactType;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICKitchenScaleUnit;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSettingCallBackCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.print.support.CommonUtils;
import app.print.support.IcLog;
import device.base.DeviceWorker;
import app.ble.BleConstants;
import app.ble.BleCharacteristic;
import app.event.SettingCodes.SettingPublishCode;
import app.event.UploadEvents.UploadEventType;

/**
 * The protocol field and deviceType are set only in onReady, so onReady must run before any
 * command or packet handling; scaleData keeps the last reading so that each new packet can be
 * compared against it.
 */
public class KitchenScaleDevice extends DeviceWorker {
    public boolean initialized;
    public boolean connected3;
    public ICBleProtocol protocol;
    public ICKitchenScaleData scaleData;
    public Integer deviceType;

    /**
     * Only a packet with Perfect status is decoded. An Error status and a VerifyError status are
     * logged and dropped, and any other status is dropped without a log.
     */
    public final void handlePacket(ICBleProtocolPacketData data, String address) {
        if (data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            IcLog.warn(this.device.getMacAddr(), "packet data error");
            return;
        } else if (data.status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            if (data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
                IcLog.warn(this.device.getMacAddr(), "verify data error");
            }
            return;
        }

        // Only the first decoded map is used, and its package_type picks the branch. An empty
        // result is logged as hex at the end.
        List<Map<String, Object>> decode = this.protocol.decodeData(data.data, 0);
        if (decode.size() > 0) {
            Map<String, Object> dataItem = decode.get(0);
            Integer packet_type = (Integer) dataItem.get("package_type");
            IcLog.info(this.device.getMacAddr(), "decode data:%s", CommonUtils.listToJson(decode));
            Boolean stabilized = false;
            // 0xcc reports the unit, 0xca / 0xce report a stable / unstable weight
            if(packet_type == 0xcc) {
                Integer unit = (Integer) dataItem.get("unit");
                if(unit != null) {
                    // Unit codes above the Oz value are ignored, so no upload happens for them.
                    if (unit <= ICKitchenScaleUnit.ICKitchenScaleUnitOz.getValue()) {
                        uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, unit);
                    }
                }
            } else if (packet_type == 0xca || packet_type == 0xce) {
                Integer precision = (Integer) dataItem.get("precision");
                Integer type = (Integer) dataItem.get("type");
                // These casts unbox straight away, so a weight packet missing any of these keys
                // throws a NullPointerException.
                double weight_g = (Double) dataItem.get("weight");
                int weight_lb = (Integer) dataItem.get("weight_lb");
                double weight_lb_oz = (Double) dataItem.get("weight_lb_oz");
                double weight_ml = (Double) dataItem.get("weight_ml");
                double weight_fl_oz = (Double) dataItem.get("weight_fl_oz");



                // The displayed unit defaults to the user's preference, and a packet with type 1
                // overrides it with the unit the scale itself reports.
                Integer unitValue = userInfo.kitchenUnit.getValue();
                if(type ==1) {
                    unitValue = (Integer) dataItem.get("unit");
                }

                // The first weight packet creates scaleData, and later packets update the same
                // object in place.
                if (scaleData == null) {
                    scaleData = new ICKitchenScaleData();
                }

                if (packet_type == 0xca) {
                    stabilized = true;
                } else {
                    stabilized = false;
                }

                // An event goes out when the stability flag flips, when the gram weight moves by
                // more than 0.001, or when the stored unit differs from the user's preference. For
                // example, going from 100.0 g to 100.0005 g with the same flag and unit sends
                // nothing.
                boolean change = false;
                if (scaleData.isStabilized() != stabilized) {
                    change = true;
                }

                if (Math.abs(weight_g - scaleData.value_g) > 0.001f) {
                    change = true;
                }

                // This compares the unit from the previous packet, before it is overwritten below,
                // so a setUnit call makes the next weight packet upload even if the weight has not
                // changed.
                if (scaleData.getUnit() != userInfo.kitchenUnit) {
                    change = true;
                }

                scaleData.isStabilized = stabilized;
                scaleData.unit = ICKitchenScaleUnit.value(unitValue);
                scaleData.unitType = 2;
                scaleData.value_g = weight_g;
                scaleData.value_lb = weight_lb;
                scaleData.value_lb_oz = weight_lb_oz;
                scaleData.value_ml = weight_ml;
                scaleData.value_fl_oz = weight_fl_oz;
                scaleData.precision = precision;
                // The timestamp is in whole seconds, so 12345 ms becomes 12.
                scaleData.time = System.currentTimeMillis() / 1000;

                if (change) {
                    // The upload passes a clone() result rather than the scaleData object that the
                    // next packet will overwrite.
                    uploadEvent(UploadEventType.ICWUploadEventTypeUploadData, scaleData.clone());
                }
            }

        } else {
            IcLog.warn(this.device.getMacAddr(), "decode failed:%s", CommonUtils.toHexString(data.data));
        }
    }

    @Override
    public void onReady() {
        initialized = false;
        connected3 = false;
        // Every encoded command sends this value as device_type.
        deviceType = 0x04;
        protocol  = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerKitchenScale);
        connect();
    }

    @Override
    public void close() {
        super.close();
    }

    public final void powerOff() {
        IcLog.info(this.device.getMacAddr(), "power off");
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("device_type", deviceType);
        // The second argument to encodeData selects the command (4 here, 1 for nutrition, 2 for
        // tare, 3 for unit, 5 for weight). Only the first encoded frame is written.
        List<?> arr = this.protocol.encodeData(param, 4);
        byte[] data = (byte[]) arr.get(0);
        writeValue(data, "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    public final void updateNutritionFact(Integer value, ICKitchenScaleNutritionFactType type) {
        IcLog.info(this.device.getMacAddr(), "update command=%s, value=%d", type, value);
        // The command code is 0xb1 plus the enum ordinal, so ordinal 2 gives 0xb3, but Sugar
        // always uses 0xe0 whatever its position in the enum.
        Integer type_value = 0xb1 + type.ordinal() ;
        if (type == ICKitchenScaleNutritionFactType.ICKitchenScaleNutritionFactTypeSugar) {
            type_value = 0xe0;
        }
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("device_type", deviceType);
        param.put("value", value);
        param.put("type", type_value );
        List<?> arr = this.protocol.encodeData(param, 1);
        byte[] data = (byte[]) arr.get(0);
        writeValue(data, "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);

    }

    public final void tare() {
        IcLog.info(this.device.getMacAddr(), "tare");
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("device_type", deviceType);
        List<?> arr = this.protocol.encodeData(param, 2);
        byte[] data = (byte[]) arr.get(0);
        writeValue(data, "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    public final void updateWeight(Integer value) {
        IcLog.info(this.device.getMacAddr(), "update weight=%d", value);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("device_type", deviceType);
        param.put("weight", value);
        List<?> arr = this.protocol.encodeData(param, 5);
        byte[] data = (byte[]) arr.get(0);
        writeValue(data, "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    public final void setUnit(ICKitchenScaleUnit unit) {
        // The preference is stored before the command is sent, so handlePacket's default unit and
        // its change check already use the new unit.
        userInfo.kitchenUnit = unit;
        IcLog.info(this.device.getMacAddr(), "update unit=%s", unit);
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("device_type", deviceType);
        param.put("unit", unit.getValue());
        List<?> arr = this.protocol.encodeData(param, 3);
        byte[] data = (byte[]) arr.get(0);
        writeValue(data, "", "", BleConstants.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }




    @Override
    public void onStateChanged(ICBleState state) {
        finishWork();
    }

    @Override
    public void onConnectChanged(ICDeviceConnectState state, Exception error) {
        // Connected moves the setup on to service discovery. Any other state clears connected3,
        // ends the current work and reports Disconnected with no payload.
        if (state == ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        }else{
            connected3 = false;
            finishWork();
            uploadEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> serviceList, Exception error) {
        // Characteristic discovery is started whatever services or error come back.
        discoverCharacteristics("");
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<BleCharacteristic> characteristics, Exception error) {
        if (serviceUUID.equalsIgnoreCase("")){

            // Setup order on the matching service: the stored unit is pushed to the scale,
            // notifications are turned on, and only then is Connected reported.
            setUnit(userInfo.kitchenUnit);
            setNotify(true, "","");
            uploadEvent(UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void handleUnsupportedSetting(Integer ct, SettingPublishCode cmd, Object value) {
        // Any command not matched below keeps the Failed code, and the result is published in
        // every case.
        ICSettingCallBackCode callBackCode = ICSettingCallBackCode.ICSettingCallBackCodeFailed;
        if(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleUnit == cmd) {
            setUnit((ICKitchenScaleUnit) value);
            callBackCode = ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        } else if(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleTareWeight == cmd) {
            tare();
            callBackCode = ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        else if(SettingPublishCode.ICSettingPublishCodeSetKitchenScalePowerOff == cmd) {
            powerOff();
            callBackCode = ICSettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        else if(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleWeight == cmd) {
            updateWeight((Integer) value);
            callBackCode = ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

        }
        else if(SettingPublishCode.ICSettingPublishCodeSetKitchenScaleCMD == cmd) {
            // The value must be a map whose facts entry is a list. A missing entry makes the loop
            // throw on null.
            Map<String, Object> dataMap = (Map<String, Object>) value;
            List<ICNutritionFact> nutritionFacts = (List<ICNutritionFact> )dataMap.get("facts");

            for (ICNutritionFact fact: nutritionFacts) {
                // fact.type is used as an index into the enum constants, so a type outside that
                // range throws, and each fact is sent as its own write.
                updateNutritionFact((int) fact.value, ICKitchenScaleNutritionFactType.values()[fact.type]);
            }

            callBackCode = ICSettingCallBackCode.ICSettingCallBackCodeSuccess;

        }



        publishSettingResult(ct, callBackCode);
    }

    @Override
    public void onDataRead(byte[] data, String serviceUUID, BleCharacteristic characteristic, Exception error) {
        if (serviceUUID.equalsIgnoreCase("")) {
            // Bytes from the matching service are added to the protocol buffer, and the packet
            // state it returns, whatever its status, goes to handlePacket, which decides whether
            // to decode it.
            ICBleProtocolPacketData packetData = this.protocol.addData(data);
            handlePacket(packetData, characteristic.uuid);
        }
    }
}
