/*
 * Drives ScaleManager through the app/scale method channel of a Robolectric-built MainActivity,
 * with a simulated BLE scale peripheral on the other end. setUp turns on the BLE feature, grants
 * the permissions and switches Bluetooth on, then builds the activity. It records every call the
 * native side sends back on the scale channel into events. Tests call methods as Flutter would,
 * then poll up to five seconds for a named event, an onBluetoothState value or a log line.
 * Measured values are checked against WeightCalculator run on the same user, weight and impedance.
 */
package scale.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.flutter.plugin.common.MethodCall;
import app.MainActivity;
import app.MainActivityTest;
import app.print.support.WeightCalculator;
import bluetooth.BlePermissionUtils;
import app.worker.WorkerManager;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import device.WorkerHarness;
import standin.BlePeripheral;
import standin.Devices;

/** ScaleManager's jobs, called as the Flutter side calls them, on the activity the host starts. */
@RunWith(RobolectricTestRunner.class)
public class ScaleManagerTest {
    /**
     * A copy-on-write list lets find, names and bluetoothStates iterate while the Dart-side
     * handler is still appending, with no ConcurrentModificationException.
     */
    final List<MethodCall> events = new CopyOnWriteArrayList<>();
    MainActivity activity;
    ScaleManager scaleManager;
    /**
     * Set only by connectScale and otherwise still null when tearDown passes it to stopSdk.
     */
    BlePeripheral scale;

    @Before
    public void setUp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(BlePermissionUtils.bluetoothPermissions);
        BlePeripheral.setBluetoothOn(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Calls on any other channel are dropped, so events holds only scale traffic, in arrival
        // order.
        activity.getFlutterEngine().setDartSide((channel, call) -> {
            if (MainActivity.SCALE_CHANNEL.equals(channel)) {
                events.add(call);
            }
        });
        scaleManager = ScaleManager.getInstance();
        // Lets queued worker tasks finish before a test first uses the channel.
        WorkerHarness.drainWork();
    }

    @After
    public void tearDown() throws InterruptedException {
        WorkerHarness.stopSdk(scale);
    }

    /** Calls method on the channel app/scale as the Flutter side does, and returns its answer. */
    Object call(String method, Object argument) {
        // MainActivityTest.call answers with a list, and its first element is the method's return
        // value.
        return MainActivityTest.call(activity, MainActivity.SCALE_CHANNEL, method, argument).get(0);
    }

    /** The argument of the first event of that name, once it came. */
    Object event(String method) {
        // On timeout the message lists every recorded event as "method arguments". Once found, the
        // earliest call of that name wins, so a repeated event always yields its first arguments.
        assertTrue("no " + method + " in " + names(), BlePeripheral.waitFor(() -> find(method) != null, 5000));
        return find(method).arguments;
    }

    MethodCall find(String method) {
        for (MethodCall call : events) {
            if (call.method.equals(method)) {
                return call;
            }
        }
        return null;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (MethodCall call : events) {
            names.add(call.method + " " + call.arguments);
        }
        return names;
    }

    /**
     * Must match the map connectScale sends (female, 160, 50), or the expected composition would
     * be computed for a different user.
     */
    static ICUserInfo user() {
        ICUserInfo user = new ICUserInfo();
        user.sex = ICConstant.ICSexType.ICSexTypeFemal;
        user.height = 160;
        user.age = 50;
        return user;
    }

    /** Body composition as the SDK computes it for that user, weight and impedance. */
    static ICWeightData expected(ICUserInfo user, double kg, double impedance) {
        ICWeightData data = new ICWeightData();
        data.weight_kg = kg;
        data.imp = impedance;
        // Fills the body-composition fields of data in place from weight_kg and imp.
        WeightCalculator.calculate(user, data);
        return data;
    }

    /** The user is set, the scale advertises, the app scans for it and connects. */
    void connectScale() {
        // The user goes in before the scan, so the measurement taken after connecting is computed
        // for this user.
        call("setUserInfoList", List.of(Map.of("sex", "ICSexTypeFemal", "height", 160, "age", 50)));
        scale = new BlePeripheral(Devices.scale());
        scale.advertise();
        call("startScan", List.of(Devices.SCALE_MAC, 0));
        // Waiting for onConnected makes sure every later test step runs against a connected scale.
        event("onConnected");
    }

    @Test
    public void scaleIsFoundConnectsAndMeasuresTheUser() {
        connectScale();

        Map<?, ?> found = (Map<?, ?>) event("onDeviceFound");
        assertEquals(1, found.get("type"));
        assertEquals(Devices.SCALE_MAC, found.get("mac"));
        assertEquals("ICScale", found.get("name"));
        Map<?, ?> info = (Map<?, ?>) event("onDeviceInfo");
        assertEquals("ICScale", info.get("deviceName"));
        assertEquals(Devices.SCALE_MAC, info.get("mac"));
        assertEquals(Devices.SCALE_FIRMWARE, info.get("firmwareVer"));
        assertEquals(5, ((Map<?, ?>) info.get("soundSetting")).get("soundVolume"));
        assertEquals(true, call("isDeviceConnected", null));

        Map<?, ?> result = (Map<?, ?>) event("result");
        ICWeightData expected = expected(user(), Devices.SCALE_WEIGHT_KG, Devices.SCALE_IMPEDANCE);
        // Weight is compared as the string "70.5". bfr and rom are expected formatted to one
        // decimal under the default locale.
        assertEquals("70.5", result.get("weight"));
        assertEquals(String.format("%.1f", expected.bodyFatPercent), result.get("bfr"));
        assertEquals(String.format("%.1f", expected.musclePercent), result.get("rom"));
        assertEquals("" + expected.bmr, result.get("bmr"));
        // Exactly two onBluetoothState values, 5 then 12, in that order, with no others in
        // between.
        assertEquals(List.of(5, 12), bluetoothStates());
    }

    @Test
    public void calculateBodyFatRecalculatesForAnotherUserInPounds() {
        Map<String, Object> weighing = Map.of("weight", 154.0, "bfaType", 36, "electrode", 4,
                "impendences", List.of(Devices.SCALE_IMPEDANCE));
        // No connection is needed here. The second map carries a different sex encoding (1) and
        // "united" 0.
        call("calculateBodyFat", List.of(weighing, Map.of("sex", 1, "height", 160, "age", 50, "united", 0)));

        Map<?, ?> result = (Map<?, ?>) event("onBodyFatRecalculated");
        // The expected values use 154.0 / 2.2 = 70.0 kg. Bone mass is then compared after
        // multiplying back by 2.2.
        ICWeightData expected = expected(user(), 154.0 / 2.2, Devices.SCALE_IMPEDANCE);
        assertEquals("6", result.get("unit"));
        // The answer reports 154.3, not the 154.0 that was passed in.
        assertEquals("154.3", result.get("weight"));
        assertEquals(String.format("%.1f", expected.bodyFatPercent), result.get("bfr"));
        assertEquals(String.format("%.1f", expected.boneMass * 2.2), result.get("bm"));
        assertEquals("36", result.get("bfaType"));
    }

    @Test
    public void settingsOfTheConnectedScaleAnswerThroughTheirCallbacks() {
        connectScale();
        call("setSoundSetting", Map.of("soundVolume", 3));
        call("setHttpUrl", "http://localhost:8080/scale");
        call("configWifi2", List.of("home", "secret"));

        // The code is the enum's ordinal, so reordering ICSettingCallBackCode would break this
        // comparison.
        assertEquals(Map.of("code", ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess.ordinal()),
                event("updateSoundSettingFinish"));
        // setHttpUrl and configWifi2 send no channel event, so their outcome is read from exact
        // log lines under scaleManager.logTag.
        assertTrue(BlePeripheral.waitFor(() -> logged("setCommand onCallBackICSettingCallBackCodeSuccess")
                && logged("configWiFi onCallBackICSettingCallBackCodeSuccess"), 5000));
    }

    @Test
    public void aSettingWithNoScaleConnectedAnswersDeviceNotFound() {
        // No connectScale call, so the setting has no scale to reach.
        call("setSoundSetting", Map.of());

        assertEquals(Map.of("code", ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeDeviceNotFound.ordinal()),
                event("updateSoundSettingFinish"));
    }

    @Test
    public void removeDevice2DisconnectsTheScaleForGood() {
        connectScale();
        // The removal is made to follow a completed measurement.
        event("result");
        call("removeDevice2", null);

        // State 8 must appear before the connection is checked, since the disconnect lands
        // asynchronously.
        assertTrue(BlePeripheral.waitFor(() -> bluetoothStates().contains(8), 5000));
        assertEquals(false, call("isDeviceConnected", null));
        // Compared against the exact log text, character for character.
        assertTrue(BlePeripheral.waitFor(() -> logged("断开连接结果ICRemoveDeviceCallBackCodeSuccess"), 5000));
        // After removal no worker may remain registered.
        assertTrue(WorkerManager.instance.workerInfos.isEmpty());
    }

    @Test
    public void bluetoothSwitchedOffReachesOnBluetoothState() {
        connectScale();
        BlePeripheral.setBluetoothOn(false);
        // The adapter is switched off and the matching broadcast is sent, so the broadcast agrees
        // with the adapter's reported state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));

        assertTrue(BlePeripheral.waitFor(() -> bluetoothStates().contains(8), 5000));
        assertEquals(false, call("isDeviceConnected", null));
    }

    boolean logged(String message) {
        // ShadowLog captures android.util.Log output; messages must match exactly, not by prefix.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(scaleManager.logTag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    List<Object> bluetoothStates() {
        // Keeps only onBluetoothState arguments, in arrival order.
        return events.stream().filter(call -> call.method.equals("onBluetoothState")).map(call -> call.arguments)
                .collect(Collectors.toList());
    }

    @Test
    public void liveWeightOnAPhoneWithADecimalComma() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // Germany's locale uses a decimal comma. The finally block restores the previous default
        // so later tests see it unchanged.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            scaleManager.sendLiveWeight(70.26);
        } finally {
            java.util.Locale.setDefault(locale);
        }
        // Checked after the locale is restored. 70.26 must arrive as the number 70.3 with type 11,
        // rounded to one decimal despite the comma locale.
        assertEquals(Map.of("type", 11, "data", 70.3), event("bluetoothState"));
    }
}
