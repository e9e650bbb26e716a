// Example of the body-measurement SDK (com.galsanix.sdk) as a host app uses it, under Robolectric:
// it starts the SDK's stand-in servers (servers.SdkServers, serving the placeholders of the models
// and sounds), calls GalsaNix.init with example keys, runs the download service that init started,
// as Android would, and calls the launchers takeProfile and startProfileViewerActivity; it prints
// what each gives back. The API stand-in refuses the SDK's key check (a licence check), so the
// launchers answer SDKNotInitializedException. README has the command:
//   mvn -B test -Dtest=GalsaNixExample
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galsanix.sdk.GalsaNix;
import com.galsanix.sdk.callbacks.MWApiCallback;
import com.galsanix.sdk.callbacks.errors.MWApiError;
import com.galsanix.sdk.domains.CameraMode;
import com.galsanix.sdk.domains.config.MWProfileConfig;
import com.galsanix.sdk.domains.config.MWToken;
import com.galsanix.sdk.res.DownloadService;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import servers.SdkServers;

@RunWith(RobolectricTestRunner.class)
public class GalsaNixExample {
    static final String CLIENT_ID = "example-client";
    static final String API_KEY = "example-key";
    static final int REQUEST = 1;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (SdkServers servers = new SdkServers(Files.createTempDirectory("galsanix-served").toFile())) {
            servers.resources.putSdkResources();

            CountDownLatch done = new CountDownLatch(1);
            GalsaNix.init(app, CLIENT_ID, API_KEY, new MWApiCallback<JsonObject>() {
                @Override
                public void onSuccess(JsonObject result) {
                    System.out.println("init onSuccess " + result);
                    done.countDown();
                }

                @Override
                public void onError(MWApiError error) {
                    System.out.println("init onError " + error.getReason() + " " + error.getMsg());
                    done.countDown();
                }
            });
            if (!done.await(20, TimeUnit.SECONDS)) {
                System.out.println("init did not call back");
            }

            // Android creates the service that init started and delivers its start; it downloads
            // the models and sounds and stops itself.
            Intent started = shadowOf(app).getNextStartedService();
            ServiceController<DownloadService> service =
                    Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + 30_000;
            // Robolectric runs nothing posted to the main looper until it is idled, unlike a
            // device, so this loop drives the service's main-thread work.
            while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            service.destroy();
            System.out.println("isResourceReady " + GalsaNix.isResourceReady());

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            try {
                System.out.println("takeProfile " + GalsaNix.takeProfile(activity, CameraMode.HELPER, true, REQUEST));
            } catch (RuntimeException e) {
                System.out.println("takeProfile threw " + e.getClass().getName());
            }
            try {
                GalsaNix.startProfileViewerActivity(activity, REQUEST, new MWProfileConfig.Builder()
                        .profileId("example-profile").token(new MWToken("example-token")).build());
                System.out.println("startProfileViewerActivity started " + shadowOf(activity).getNextStartedActivity());
            } catch (RuntimeException e) {
                System.out.println("startProfileViewerActivity threw " + e.getClass().getName());
            }
        }
    }
}
