/*
 * Drives the camera capture flow from the launcher call to the activity result, under Robolectric
 * with the PhoneCamera configuration, Robolectric's accelerometer and its media player. A launcher
 * returns a code and starts CameraActivity for a result; the test builds that activity from the
 * started intent. It waits for CameraFragment's preview to stream, feeds accelerometer readings
 * until the shutter shows, presses it, and confirms on ConfirmFragment's panel. Most tests begin
 * with readyHost, which runs init, steps behind the server check and finishes the download. Every
 * wait goes through runUntil, which advances the main looper one camera frame at a time.
 */
package com.galsanix.sdk.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.galsanix.sdk.GalsaNix;
import com.galsanix.sdk.R;
import com.galsanix.sdk.SdkHosts;
import com.galsanix.sdk.callbacks.MWCode;
import com.galsanix.sdk.data.bean.ProfileForm;
import com.galsanix.sdk.domains.CameraMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.PhoneCamera;

/**
 * The capture flow as a host app starts it, on the stand-in phone camera (stubs/robolectric/standin)
 * with the accelerometer and the media player of Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * The request code passed to each launcher; cameraController checks that the started activity
     * carries it.
     */
    private static final int REQUEST = 9;
    /** How long each guidance sound plays. */
    private static final int SOUND_MS = 300;

    @Rule
    public final TemporaryFolder served = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private SdkHosts hosts;

    @Before
    public void setUp() throws Exception {
        hosts = new SdkHosts(served.getRoot());
        // CameraX lets configureInstance be called again only after shutdown, which is why
        // tearDown shuts the provider down.
        ProcessCameraProvider.configureInstance(PhoneCamera.config());
        // With the camera permission already granted, the activity can open the camera without
        // asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Registers the accelerometer that tilt() reads back through getDefaultSensor.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // MediaInfo(300, 0) gives every sound a 300 ms duration and no preparation delay, so a
        // sound ends once the looper clock has moved 300 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SOUND_MS, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Waits up to 10 s for the camera provider to shut down before the hosts close.
        ProcessCameraProvider.shutdown().get(10, TimeUnit.SECONDS);
        hosts.close();
    }

    @Test
    public void takeProfileTakesFrontAndSidePhotosAndReturnsTheForm() throws Exception {
        Activity host = readyHost();
        CameraActivity camera = startCamera(host, GalsaNix.takeProfile(host, CameraMode.HELPER, false, REQUEST));
        TextView title = camera.findViewById(R.id.tv_title);
        // The title shows pose_person_inside once frame analysis has run, so the camera is working
        // before the first shot.
        runUntil(() -> camera.getString(R.string.pose_person_inside).contentEquals(title.getText()));
        shoot(camera);
        confirm(camera);
        shoot(camera);
        confirm(camera);

        assertEquals(GalsaNix.MW_RESULT_SUCCESS, shadowOf(camera).getResultCode());
        ProfileForm form = GalsaNix.getProfileForm(shadowOf(camera).getResultIntent());
        assertTrue(new File(form.getFront_photo_path()).length() > 0);
        assertTrue(new File(form.getSide_photo_path()).length() > 0);
        // The front photo's metadata has rotation [0, 90, 90]. The side photo's resolution is
        // 640x480, as PhoneCamera delivers it. The camera name is PhoneCamera's make followed by
        // its model.
        assertEquals(List.of(0.0, 90.0, 90.0), form.getMeta().getFront().getRotation());
        assertEquals(List.of(640, 480), form.getMeta().getSide().getResolution());
        assertEquals(PhoneCamera.MAKE + PhoneCamera.MODEL, form.getMeta().getFront().getCamera_name());
        // The selfie mode is the string "False", not a boolean.
        assertEquals("False", form.getSelfie_mode());
    }

    @Test
    public void selfieModeTakesBothPhotosInPlaceAndTheChecksFindNoPerson() throws Exception {
        Activity host = readyHost();
        CameraActivity camera = startCamera(host, GalsaNix.selfieMode(host, REQUEST));
        CameraViewModel model = viewModel(camera);
        // In selfie mode the first press shows no confirm screen. The view model switches to the
        // side pose, and a second press leads to the panel.
        pressShutter(camera);
        runUntil(() -> !model.isFront());
        pressShutter(camera);
        runUntil(() -> panelShown(camera));

        ProfileForm form = model.getProfileForm().getValue();
        assertTrue(new File(form.getFront_photo_path()).length() > 0);
        assertTrue(new File(form.getSide_photo_path()).length() > 0);
        assertEquals("True", form.getSelfie_mode());
        // No person is found in either frame, so tv_adjust lists both poses, front then side, and
        // the confirm button is gone.
        assertEquals(noPerson(camera, R.string.pose_front) + noPerson(camera, R.string.pose_side),
                ((TextView) camera.findViewById(R.id.tv_adjust)).getText().toString());
        assertEquals(View.GONE, camera.findViewById(R.id.tv_confirm).getVisibility());
    }

    @Test
    public void theShutterHidesWhenThePhoneTilts() throws Exception {
        Activity host = readyHost();
        CameraActivity camera = startCamera(host, GalsaNix.takeProfile(host, CameraMode.HELPER, false, REQUEST));
        View shutter = holdUpright(camera);

        // Tilting back 20°: y = 9.81 × cos 20° ≈ 9.22 and z = 9.81 × sin 20° ≈ 3.36, against (0,
        // 9.81, 0) when upright.
        double back = Math.toRadians(20);
        runUntil(() -> {
            // Sent again on every step until the shutter hides, so the reading need not arrive at
            // any set moment.
            tilt(0f, (float) (SensorManager.GRAVITY_EARTH * Math.cos(back)), (float) (SensorManager.GRAVITY_EARTH * Math.sin(back)));
            return shutter.getVisibility() == View.GONE;
        });
    }

    @Test
    public void closeReturnsCancel() throws Exception {
        Activity host = readyHost();
        CameraActivity camera = startCamera(host, GalsaNix.takeProfile(host, CameraMode.HELPER, false, REQUEST));
        // Waits for the close button to exist inside CameraFragment before clicking it.
        runUntil(() -> current(camera) instanceof CameraFragment && camera.findViewById(R.id.iv_close) != null);

        camera.findViewById(R.id.iv_close).performClick();
        // Running the looper lets the click set the result and finish the activity before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GalsaNix.MW_RESULT_CANCEL, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void retakeClearsThePhotoAndTheCameraTakesItAgain() throws Exception {
        Activity host = readyHost();
        CameraActivity camera = startCamera(host, GalsaNix.helperMode(host, REQUEST));
        CameraViewModel model = viewModel(camera);
        shoot(camera);
        runUntil(() -> panelShown(camera));
        // After one shot in helper mode, the panel's adjust text has only the front pose's
        // no-person line.
        assertEquals(noPerson(camera, R.string.pose_front),
                ((TextView) camera.findViewById(R.id.tv_adjust)).getText().toString());

        camera.findViewById(R.id.layout_retake).performClick();
        runUntil(() -> current(camera) instanceof CameraFragment);
        // Retake leaves the flow on the front pose with the front path cleared; the next shot must
        // write a new, non-empty file.
        assertNull(model.getProfileForm().getValue().getFront_photo_path());
        assertTrue(model.isFront());

        shoot(camera);
        assertTrue(new File(model.getProfileForm().getValue().getFront_photo_path()).length() > 0);
    }

    @Test
    public void poseCheckingGoesOnAfterPauseAndResume() throws Exception {
        Activity host = readyHost();
        ActivityController<CameraActivity> controller = cameraController(host, GalsaNix.helperMode(host, REQUEST));
        CameraActivity camera = controller.get();
        TextView title = camera.findViewById(R.id.tv_title);
        runUntil(() -> camera.getString(R.string.pose_person_inside).contentEquals(title.getText()));

        controller.pause();
        Thread.sleep(1000); // lets a frame still in analysis end
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        // Clearing the title means the next wait passes only if a pose check after resume sets the
        // title again.
        title.setText("");
        runUntil(() -> camera.getString(R.string.pose_person_inside).contentEquals(title.getText()));
    }

    @Test
    public void aRecreatedCameraKeepsTheSideShot() throws Exception {
        Activity host = readyHost();
        ActivityController<CameraActivity> controller =
                cameraController(host, GalsaNix.takeProfile(host, CameraMode.HELPER, false, REQUEST));
        shoot(controller.get());
        confirm(controller.get());
        // Recreating after the front photo is confirmed must keep the activity running rather than
        // finishing it.
        assertFalse(controller.recreate().get().isFinishing());
        shoot(controller.get());
        // This recreation happens on the side photo's confirm screen. Confirming on the new
        // activity must still return the side photo.
        CameraActivity camera = controller.recreate().get();
        confirm(camera);

        assertEquals(GalsaNix.MW_RESULT_SUCCESS, shadowOf(camera).getResultCode());
        ProfileForm form = GalsaNix.getProfileForm(shadowOf(camera).getResultIntent());
        assertTrue(new File(form.getSide_photo_path()).length() > 0);
    }

    @Test
    public void takeProfileBeforeTheResourcesAreReadyStartsTheDownload() throws Exception {
        hosts.init(SdkHosts.API_KEY);
        hosts.beginBehindCheck();
        // Drops the download that init started, so runDownloadService at 675 picks up the one the
        // second launch starts.
        shadowOf(app).clearStartedServices();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();

        // With resources not ready, the launcher returns RESOURCE_NOT_READY and starts no
        // activity. After the download has run, the same call returns OK.
        assertEquals(MWCode.RESOURCE_NOT_READY.getCode(), GalsaNix.takeProfile(host, CameraMode.HELPER, true, REQUEST));
        assertNull(shadowOf(host).getNextStartedActivity());
        hosts.resources.putSdkResources();
        hosts.runDownloadService().destroy();
        assertEquals(MWCode.OK.getCode(), GalsaNix.takeProfile(host, CameraMode.HELPER, true, REQUEST));
    }

    /** A host app's activity, once init has run and the resources are downloaded. */
    private Activity readyHost() throws Exception {
        // Resources are served before init, so the download that init starts finds every file; the
        // service is then run until it stops itself.
        hosts.resources.putSdkResources();
        hosts.init(SdkHosts.API_KEY);
        hosts.beginBehindCheck();
        hosts.runDownloadService().destroy();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Checks the code a launcher returned and starts the camera activity it asked for. */
    private static CameraActivity startCamera(Activity host, int code) {
        return cameraController(host, code).get();
    }

    private static ActivityController<CameraActivity> cameraController(Activity host, int code) {
        assertEquals(MWCode.OK.getCode(), code);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(REQUEST, started.requestCode);
        return Robolectric.buildActivity(CameraActivity.class, started.intent).setup();
    }

    /** Takes the photo and waits for the confirm screen. */
    private void shoot(CameraActivity camera) throws InterruptedException {
        pressShutter(camera);
        runUntil(() -> current(camera) instanceof ConfirmFragment);
    }

    /** Holds the phone upright, waits for the shutter and presses it. */
    private void pressShutter(CameraActivity camera) throws InterruptedException {
        holdUpright(camera).performClick();
    }

    /**
     * Waits for the camera screen to show the camera's stream, then holds the phone upright until
     * the screen shows its shutter, and returns the shutter.
     */
    private View holdUpright(CameraActivity camera) throws InterruptedException {
        // Waits until the preview is actually streaming, not only until the view exists, so the
        // camera is delivering frames before the phone is tilted.
        runUntil(() -> current(camera) instanceof CameraFragment && camera.findViewById(R.id.view_finder) != null
                && ((PreviewView) camera.findViewById(R.id.view_finder)).getPreviewStreamState().getValue()
                        == PreviewView.StreamState.STREAMING);
        View shutter = camera.findViewById(R.id.iv_shutter);
        runUntil(() -> {
            // An upright reading is (0, g, 0). It is sent on every step until the shutter appears.
            tilt(0f, SensorManager.GRAVITY_EARTH, 0f);
            return shutter.getVisibility() == View.VISIBLE;
        });
        return shutter;
    }

    /** Waits for the confirm panel and confirms the photo. */
    private static void confirm(CameraActivity camera) throws InterruptedException {
        runUntil(() -> panelShown(camera));
        camera.findViewById(R.id.tv_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean panelShown(CameraActivity camera) {
        View panel = camera.findViewById(R.id.layout_panel);
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    /** The confirm screen's line for a pose in which no person was found. */
    private static String noPerson(CameraActivity camera, int pose) {
        // One line per pose: the pose name, ": ", the pose_person_inside text and a newline. The
        // selfie test joins two such lines.
        return camera.getString(pose) + ": " + camera.getString(R.string.pose_person_inside) + "\n";
    }

    private static CameraViewModel viewModel(CameraActivity camera) {
        // The provider returns the CameraViewModel already held in the activity's ViewModelStore,
        // and uses the factory only when none exists yet.
        return new ViewModelProvider(camera, new ViewModelProvider.NewInstanceFactory()).get(CameraViewModel.class);
    }

    private void tilt(float x, float y, float z) {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The event comes from the accelerometer added in setUp and goes to every listener
        // registered with the sensor manager.
        SensorEvent event = SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    private static Fragment current(CameraActivity camera) {
        // The fragment in fragment_container tells which screen is showing: CameraFragment for the
        // camera, ConfirmFragment for the confirm screen.
        return camera.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the main looper, a camera frame's time at a step, until condition holds (30 s at most). */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Moving the looper clock one frame at a time lets delayed posts, such as frame
            // handling and a sound's end, fall due. The short sleep gives other threads time to
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhoneCamera.FRAME_MS));
            Thread.sleep(5);
        }
    }
}
