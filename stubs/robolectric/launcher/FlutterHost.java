// Stand-in for the Flutter host: the Dart program that draws the app's screens and calls the
// native side. Under Robolectric it plays a phone with Bluetooth Low Energy whose user granted the
// Bluetooth permissions, starts the app by its launcher intent, makes the calls read from the input
// file named by the system property start.input and prints every answer. README has the command:
//   mvn -B -o test -Dtest=FlutterHost -Dstart.input=examples/check.txt
// Input: one call a line, the method name, then optionally its argument as JSON; blank lines and
// lines starting with # are skipped. Every call goes to the method channel now.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import aj.i_2;
import aj.j_2;
import app.MainActivity;
import bluetooth.BlePermissionUtils;
import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class FlutterHost {

    @Test
    public void run() throws Exception {
        String input = System.getProperty("start.input");
        if (input == null) {
            throw new IllegalArgumentException("name the input file: -Dstart.input=FILE");
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(BlePermissionUtils.bluetoothPermissions);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launch).setup().get();
        System.out.println("started " + start.getName());
        FlutterEngine engine = ((MainActivity) activity).getFlutterEngine();

        for (String line : Files.readAllLines(Paths.get(input), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            Object argument = parts.length > 1 ? new Gson().fromJson(parts[1], Object.class) : null;
            System.out.println("call " + line);
            // TODO(issue 8, with the BLE SDK): ScaleManager's public calls go to ScaleManager, and
            // lines naming devices to play start device stand-ins; EventSink events are printed.
            engine.send(MainActivity.CHECK_CHANNEL, new i_2(parts[0], argument), new Answer(parts[0]));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Prints the answer to one call. */
    private static final class Answer implements j_2.d_2 {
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
