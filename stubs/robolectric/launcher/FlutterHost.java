// Stand-in for the Flutter host: the Dart program that draws the app's screens and calls the
// native side. Under Robolectric it plays a phone with Bluetooth Low Energy whose user granted the
// Bluetooth permissions, starts the app by its launcher intent, makes the calls read from the input
// file named by the system property start.input and prints every answer and every event the app
// sends it. README has the command:
//   mvn -B test -Dtest=FlutterHost -Dstart.input=examples/scale.txt
// Input: one line a call, its method channel, the method name, then optionally its argument as
// JSON (JSON numbers without a fraction come as Integer, as from Flutter); blank lines and lines
// starting with # are skipped. "device NAME" plays the device stand-in standin.Devices.NAME().
// After each line the host waits until the app has been quiet for a while.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberStrategy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import app.MainActivity;
import bluetooth.BlePermissionUtils;
import io.flutter.embedding.engine.FlutterEngine;
import standin.BlePeripheral;
import standin.Devices;

@RunWith(RobolectricTestRunner.class)
public class FlutterHost {
    /** How long the app must send nothing before the next line is read. */
    static final long QUIET_MS = 1500;
    static final long MAX_WAIT_MS = 30000;

    static final ToNumberStrategy FLUTTER_NUMBERS = reader -> {
        String number = reader.nextString();
        try {
            // Integers beyond 32 bits become Double here, where Flutter's codec would deliver a
            // Long.
            return Integer.valueOf(number);
        } catch (NumberFormatException notInt) {
            return Double.valueOf(number);
        }
    };
    final Gson gson = new GsonBuilder().setObjectToNumberStrategy(FLUTTER_NUMBERS)
            .setNumberToNumberStrategy(FLUTTER_NUMBERS).serializeNulls().create();
    volatile long lastEvent;

    @Test
    public void run() throws Exception {
        String input = System.getProperty("start.input");
        if (input == null) {
            throw new IllegalArgumentException("name the input file: -Dstart.input=FILE");
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(BlePermissionUtils.bluetoothPermissions);
        BlePeripheral.setBluetoothOn(true);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        System.out.println("started " + start.getName());
        FlutterEngine engine = ((MainActivity) activity).getFlutterEngine();
        engine.setDartSide((channel, call) -> {
            System.out.println("event " + call.method + " " + gson.toJson(call.arguments));
            lastEvent = System.currentTimeMillis();
        });
        List<BlePeripheral> devices = new ArrayList<>();

        for (String line : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            System.out.println("call " + line);
            if (parts[0].equals("device")) {
                BlePeripheral device = new BlePeripheral((BlePeripheral.Description) Devices.class.getMethod(parts[1]).invoke(null));
                device.advertise();
                devices.add(device);
            } else {
                Object argument = parts.length > 2 ? gson.fromJson(parts[2], Object.class) : null;
                engine.send(parts[0], new MethodCall(parts[1], argument), new Answer(parts[1]));
            }
            waitForQuiet();
        }
        for (BlePeripheral device : devices) {
            device.close();
        }
    }

    /** Runs the main looper until the app has sent nothing for QUIET_MS. */
    void waitForQuiet() throws InterruptedException {
        long start = System.currentTimeMillis();
        lastEvent = start;
        while (System.currentTimeMillis() - lastEvent < QUIET_MS && System.currentTimeMillis() - start < MAX_WAIT_MS) {
            // Under Robolectric the main looper runs queued work only when idled, unlike a
            // device's, so each pass runs what the app posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Prints the answer to one call. */
    private static final class Answer implements MethodChannel.Result {
        private final String method;

        Answer(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            System.out.println("answer " + method + ": success " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("answer " + method + ": error " + errorCode + " " + errorMessage + " " + errorDetails);
        }

        @Override
        public void notImplemented() {
            System.out.println("answer " + method + ": notImplemented");
        }
    }
}
