/*
 * Robolectric tests of MainActivity's method channels, sent through the activity's own Flutter
 * engine as the Flutter side would send them. The check answer depends on both the BLE system
 * feature and the Bluetooth permissions. Methods a channel does not handle answer notImplemented.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import bluetooth.BlePermissionUtils;
import device.WorkerHarness;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() throws InterruptedException {
        // Runs after every test, so SDK state started by one test does not carry into the next.
        WorkerHarness.stopSdk();
    }

    /** Calls method on the check channel of a started MainActivity and returns its answer. */
    private static List<Object> call(MainActivity activity, String method) {
        return call(activity, MainActivity.CHECK_CHANNEL, method, null);
    }

    /** Calls method with argument on channel, as the Flutter side does, and returns its answer. */
    public static List<Object> call(MainActivity activity, String channel, String method, Object argument) {
        // Each of the three outcomes adds one entry, so a list of size one shows the call was
        // answered exactly once. The tests read the list as soon as send returns, so they expect
        // the answer to arrive before then.
        List<Object> answer = new ArrayList<>();
        activity.getFlutterEngine().send(channel, new MethodCall(method, argument), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer.add(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer.add("error " + errorCode);
            }

            @Override
            public void notImplemented() {
                answer.add("notImplemented");
            }
        });
        return answer;
    }

    @Test
    public void checkAnswersWhetherTheAppCanScan() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(BlePermissionUtils.bluetoothPermissions);
        // Permissions alone are not enough: without the BLE system feature the check answers
        // false.
        assertEquals(List.of(false), call(activity, "check"));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(List.of(true), call(activity, "check"));

        // Withdrawing one of those permissions turns the answer back to false.
        shadowOf(app).denyPermissions(BlePermissionUtils.bluetoothPermissions[2]);
        assertEquals(List.of(false), call(activity, "check"));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("notImplemented"), call(activity, "startScan"));
        // check exists only on the check channel; the same name on the scale channel is not
        // implemented.
        assertEquals(List.of("notImplemented"), call(activity, MainActivity.SCALE_CHANNEL, "check", null));
    }
}
