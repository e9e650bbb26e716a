package com.galsanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galsanix.sdk.callbacks.MWApiCallback;
import com.galsanix.sdk.callbacks.errors.MWApiError;
import com.galsanix.sdk.domains.config.MWProfileConfig;
import com.galsanix.sdk.domains.config.MWToken;
import com.galsanix.sdk.exceptions.SDKNotInitializedException;
import com.galsanix.sdk.profile.MWProfileViewerActivity;
import com.galsanix.sdk.res.DownloadService;
import com.google.gson.JsonObject;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import servers.ApiHost;
import servers.ResourceHost;

/** The SDK's jobs as a host app calls them, against the stand-in servers (stubs/robolectric/servers). */
@RunWith(RobolectricTestRunner.class)
public class GalsaNixTest {
    private static final String CLIENT_ID = "client-1";
    private static final String API_KEY = "key-1";

    @Rule
    public final TemporaryFolder served = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ResourceHost resources;
    private ApiHost api;

    @Before
    public void startServers() throws Exception {
        // each test starts as a fresh process would
        setStatic("checked", false);
        setStatic("resourceReady", false);
        DownloadService.Companion.setNotRunning(true);
        resources = new ResourceHost(URI.create(BuildConfig.RESOURCE_BASE_URL).getPort(), served.getRoot());
        api = new ApiHost();
        api.register(CLIENT_ID, API_KEY);
        resources.putEndpoints(BuildConfig.END_POINTS_URI, api.host());
    }

    @After
    public void stopServers() {
        resources.close();
        api.close();
        MWConstants.CONSTRAIN_BACK_PITCH = 5;
        MWConstants.CONSTRAIN_BACK_YAW = 5;
        MWConstants.CONSTRAIN_FRONT_PITCH = 8;
        MWConstants.CONSTRAIN_FRONT_YAW = 8;
    }

    @Test
    public void initFindsEndpointChecksSdkLoadsConfigAndDownloadsResources() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        resources.putEndpoints(BuildConfig.END_POINTS_URI, "localhost:" + closedPort, api.host());
        resources.putSdkResources();
        api.setAppConfig("{\"camera_rotation_constrain\": {\"pitch\": 7, \"yaw\": 6},"
                + " \"front_camera_rotation_constrain\": {\"pitch\": 9, \"yaw\": 10}}");

        JsonObject result = (JsonObject) init(API_KEY);

        assertEquals(api.host(), result.get("end_point").getAsString());
        assertTrue(GalsaNix.isSDKChecked());
        assertEquals(7, MWConstants.CONSTRAIN_BACK_PITCH);
        assertEquals(10, MWConstants.CONSTRAIN_FRONT_YAW);
        assertFalse(GalsaNix.isResourceReady());
        ServiceController<DownloadService> service = runDownloadService();
        assertTrue(GalsaNix.isResourceReady());
        service.destroy();
    }

    @Test
    public void resourceMissingAfterThreeTriesLeavesResourcesNotReady() throws Exception {
        resources.putSdkResources();
        String missing = "/res/pose-net-mp3-android/keep_pose_en.mp3";
        assertTrue(new java.io.File(served.getRoot(), missing).delete());
        init(API_KEY);

        ServiceController<DownloadService> service = runDownloadService();

        assertFalse(GalsaNix.isResourceReady());
        assertEquals(3, resources.requests.stream().filter(missing::equals).count());
        service.destroy();
    }

    @Test
    public void emptyEndpointListGivesBadNetwork() throws Exception {
        resources.putEndpoints(BuildConfig.END_POINTS_URI);

        MWApiError error = (MWApiError) init(API_KEY);

        assertEquals(MWApiError.Reason.BAD_NETWORK, error.getReason());
    }

    @Test
    public void refusedApiKeyLeavesSdkUncheckedAndLaunchersLocked() throws Exception {
        init("wrong-key");

        assertFalse(GalsaNix.isSDKChecked());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(SDKNotInitializedException.class, () -> GalsaNix.startProfileViewerActivity(host, 1,
                new MWProfileConfig.Builder().profileId("p1").token(new MWToken("t")).build()));
    }

    @Test
    public void profileViewerActivityLoadsRedirectedPageAndMenuReturnsResultCodes() throws Exception {
        init(API_KEY);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        int[][] menuResults = {{0, GalsaNix.MW_PROFILE_RESULT_PROFILE_INFO},
                {1, GalsaNix.MW_PROFILE_RESULT_PROFILE_PHOTO}, {2, GalsaNix.MW_PROFILE_RESULT_DELETE_PROFILE}};
        for (int[] menuResult : menuResults) {
            GalsaNix.startProfileViewerActivity(host, 7, new MWProfileConfig.Builder()
                    .profileId("p1").token(new MWToken("jwt-1")).toolBarTitle("Profile p1").build());
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(7, started.requestCode);
            MWProfileViewerActivity viewer =
                    Robolectric.buildActivity(MWProfileViewerActivity.class, started.intent).setup().get();
            assertEquals("Profile p1", viewer.getSupportActionBar().getTitle());
            assertEquals("https://" + api.host() + "/viewer/p1?mode=mobile_sdk&lang=en",
                    loadedUrl(viewer.findViewById(R.id.mw_profile_webview)));

            shadowOf(viewer).clickMenuItem(menuResult[0]);

            assertEquals(menuResult[1], shadowOf(viewer).getResultCode());
            assertTrue(viewer.isFinishing());
        }
    }

    @Test
    public void profileViewerActivityWithoutToolBarHidesActionBar() throws Exception {
        init(API_KEY);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GalsaNix.startProfileViewerActivity(host, 7, new MWProfileConfig.Builder()
                .profileId("p1").token(new MWToken("jwt-1")).withToolBar(false).build());

        MWProfileViewerActivity viewer = Robolectric.buildActivity(MWProfileViewerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        assertFalse(viewer.getSupportActionBar().isShowing());
    }

    @Test
    public void profileViewerFragmentShowsMeasurementBarWithoutToolBar() throws Exception {
        init(API_KEY);
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();

        Fragment viewer = GalsaNix.getProfileViewerFragment("p2", false);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer).commitNow();

        assertEquals("https://" + api.host() + "/viewer/p2?mode=mobile_sdk&lang=en",
                loadedUrl(viewer.requireView().findViewById(R.id.mw_profile_webview)));
    }

    /** Calls GalsaNix.init and returns what its callback got: the result, or the MWApiError. */
    private Object init(String apiKey) throws InterruptedException {
        AtomicReference<Object> got = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        GalsaNix.init(app, CLIENT_ID, apiKey, new MWApiCallback<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                got.set(result);
                done.countDown();
            }

            @Override
            public void onError(MWApiError error) {
                got.set(error);
                done.countDown();
            }
        });
        assertTrue("init called back", done.await(20, TimeUnit.SECONDS));
        return got.get();
    }

    /** Runs the DownloadService that init started, until it stops itself. */
    private ServiceController<DownloadService> runDownloadService() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("init started the download", started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started).create();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    private static String loadedUrl(WebView webView) throws InterruptedException {
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Runs the main looper until condition holds, for 30 s at most. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = GalsaNix.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
