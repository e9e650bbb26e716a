/*
 * Checks that ICDeviceManager turns each worker notification into the right delegate call, and
 * that each setting answer posted on the EventBus reaches the callback of the request it answers.
 * The first test hands the manager a dynamic-proxy delegate that records every call as the method
 * name plus its last argument, then compares the whole ordered list. The second test captures the
 * SettingCodes requests from the EventBus, waits for the worker to post them, then posts answers
 * out of order.
 */
package cn.galvilio.icdevicemanager;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ble.BleConnection;
import app.event.BleUploadEvent;
import app.event.EventBus;
import app.event.SettingCallBackEvent;
import app.event.SettingCodes;
import app.event.UploadEvents;
import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import device.WorkerHarness;

@RunWith(RobolectricTestRunner.class)
public class ICDeviceManagerTest {
    /**
     * The one device put into every upload event and every settings request; answer() copies it
     * back from the request.
     */
    final ICDevice device = new ICDevice();
    /**
     * Filled by the proxy delegate in call order; the assertion compares the whole list, so a
     * missing, extra or reordered call fails the test.
     */
    final List<String> delegateCalls = new ArrayList<>();
    final ICDeviceManager manager = new ICDeviceManager();

    @After
    public void tearDown() throws InterruptedException {
        WorkerHarness.stopSdk();
    }

    /**
     * Uses the identifier "id" for every upload except the one at 71, which is sent under "band".
     */
    void upload(UploadEvents.UploadEventType type, Object data) {
        upload("id", type, data);
    }

    void upload(String identifier, UploadEvents.UploadEventType type, Object data) {
        // Feeds the manager directly, as the worker would, with an event built for the shared
        // device; nothing goes through the EventBus.
        manager.onNotificationCallBack(UploadEvents.create(type, device, identifier, data, null));
    }

    @Test
    public void workerDataReachesTheDelegateByItsKind() {
        // A single proxy handler serves every delegate method, so the test needs no per-method
        // stubs; returning null suits the void callbacks.
        manager.setDelegate((ICDeviceManagerDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ICDeviceManagerDelegate.class}, (proxy, method, args) -> {
                    delegateCalls.add(method.getName() + " " + args[args.length - 1]);
                    return null;
                }));
        ICWeightHistoryData history = new ICWeightHistoryData();
        ICWeightData weight = new ICWeightData();
        ICSkipData skip = new ICSkipData();

        upload(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, history);
        upload(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weight);
        // A map with type 1 and unit 1 is read as a unit change, expected below as
        // onReceiveWeightUnitChanged ICWeightUnitLb.
        upload(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, Map.of("type", 1, "unit", 1));
        upload(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, skip);
        upload(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, Map.of("nodeId", 7));
        BleConnection band = new BleConnection();
        band.deviceType = ICConstant.ICDeviceType.ICDeviceTypeHR;
        // The search event registers "band" as a heart-rate device and makes no delegate call:
        // eight notifications give seven entries below.
        manager.onNotificationCallBack(BleUploadEvent.create(BleUploadEvent.BleUploadEventType.ICBleUploadEventTypeSearch,
                "band", band, null));
        // Because "band" is a heart-rate device, the bare 72 becomes onReceiveHR 72. The bare 1 at
        // 72, sent under "id", becomes a kitchen scale unit instead.
        upload("band", UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, 72);
        upload(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, 1);

        assertEquals(Arrays.asList("onReceiveWeightHistoryData " + history, "onReceiveWeightData " + weight,
                "onReceiveWeightUnitChanged ICWeightUnitLb", "onReceiveHistorySkipData " + skip,
                "onNodeConnectionChanged ICDeviceConnectStateDisconnected", "onReceiveHR 72",
                "onReceiveKitchenScaleUnitChanged " + ICConstant.ICKitchenScaleUnit.value(1)), delegateCalls);
    }

    @Test
    public void eachSettingAnswerReachesTheCallbackOfItsRequest() throws InterruptedException {
        // The listener may add from a thread other than the test's while the test reads, which a
        // CopyOnWriteArrayList tolerates.
        List<SettingCodes> requests = new CopyOnWriteArrayList<>();
        EventBus.register(SettingCodes.class, e -> requests.add((SettingCodes) e));
        ICDeviceManagerSettingManager settings = manager.getSettingManager();
        settings.init();
        List<ICConstant.ICSettingCallBackCode> sound = new ArrayList<>();
        List<ICConstant.ICSettingCallBackCode> wifi = new ArrayList<>();
        settings.setScaleSoundSetting(device, new ICScaleSoundSettingData(), sound::add);
        settings.configWifi(device, ICConstant.ICConfigWifiMode.ICConfigWifiModeDefault, "home", "secret", 0, wifi::add);
        // After the drain both requests have been posted: get(0) is the sound request and get(1)
        // the wifi one, in the order they were made.
        WorkerHarness.drainWork();

        // Answers arrive in reverse order. The second answer to request 0 (Failed) is not passed
        // on: sound holds only Success, so each callback fires once.
        answer(requests.get(1), ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
        answer(requests.get(0), ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        answer(requests.get(0), ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);

        assertEquals(Arrays.asList(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess), sound);
        assertEquals(Arrays.asList(ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed), wifi);
        // The wifi request carries its arguments as a map; Map equality ignores key order.
        assertEquals(Map.of("ssid", "home", "password", "secret", "method", 0,
                "mode", ICConstant.ICConfigWifiMode.ICConfigWifiModeDefault), requests.get(1).data);
    }

    /**
     * Copies the request's id and device into the answer, which is how the manager finds the
     * callback to call.
     */
    static void answer(SettingCodes request, ICConstant.ICSettingCallBackCode code) {
        SettingCallBackEvent answer = new SettingCallBackEvent();
        answer.id = request.id;
        answer.code = code;
        answer.device = request.device;
        EventBus.post(answer);
    }
}
