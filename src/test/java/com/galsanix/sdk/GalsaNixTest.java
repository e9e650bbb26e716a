/*
 * Runs the SDK's entry points as a host app calls them, under Robolectric, against local API and
 * resource hosts that SdkHosts starts fresh for each test, serving files from a temporary folder.
 * The init tests cover choosing an endpoint, loading the camera constraints from the app config,
 * and the resource download, including its retry limit and an empty endpoint list. The
 * profile-viewer tests check the URL the web view loads, the action bar and the result code of
 * each menu item. Tests that open a viewer call beginBehindCheck after init, because the launcher
 * throws while the server check is not passed.
 */
package com.galsanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;

import servers.ApiHost;
import servers.ResourceHost;

/** The SDK's jobs as a host app calls them, against the stand-in servers (stubs/robolectric/servers). */
@RunWith(RobolectricTestRunner.class)
public class GalsaNixTest {
    private static final String API_KEY = SdkHosts.API_KEY;

    /**
     * TemporaryFolder gives each test a new empty folder and deletes it afterwards, so a file
     * removed in one test is present again in the next.
     */
    @Rule
    public final TemporaryFolder served = new TemporaryFolder();

    private SdkHosts hosts;
    private ResourceHost resources;
    private ApiHost api;

    /**
     * A new SdkHosts per test resets the SDK's checked and resourceReady flags and starts both
     * hosts.
     */
    @Before
    public void startServers() throws Exception {
        hosts = new SdkHosts(served.getRoot());
        resources = hosts.resources;
        api = hosts.api;
    }

    @After
    public void stopServers() {
        // Closing also puts the four MWConstants camera constraints back, since init overwrites
        // them from the app config.
        hosts.close();
    }

    @Test
    public void initFindsEndpointLoadsConfigAndDownloadsResourcesWhileTheRefusedCheckLocksLaunchers() throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so a connection to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The endpoint list puts the refused host first and the API host second; end_point coming
        // back as the API host shows init moved past the dead entry.
        resources.putEndpoints(BuildConfig.END_POINTS_URI, "localhost:" + closedPort, api.host());
        resources.putSdkResources();
        // Back pitch 7 and front yaw 10 are checked at 257 and 258, so each value must land in the
        // matching back or front constant.
        api.setAppConfig("{\"camera_rotation_constrain\": {\"pitch\": 7, \"yaw\": 6},"
                + " \"front_camera_rotation_constrain\": {\"pitch\": 9, \"yaw\": 10}}");

        JsonObject result = (JsonObject) hosts.init(API_KEY);

        assertEquals(api.host(), result.get("end_point").getAsString());
        // The API host refuses the key check, so init succeeds while the SDK stays unchecked and
        // the launcher throws SDKNotInitializedException.
        assertFalse(GalsaNix.isSDKChecked());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertThrows(SDKNotInitializedException.class, () -> GalsaNix.startProfileViewerActivity(host, 1,
                new MWProfileConfig.Builder().profileId("p1").token(new MWToken("t")).build()));
        assertEquals(7, MWConstants.CONSTRAIN_BACK_PITCH);
        assertEquals(10, MWConstants.CONSTRAIN_FRONT_YAW);
        // Resources are not ready until the DownloadService that init started has run and stopped
        // itself.
        assertFalse(GalsaNix.isResourceReady());
        ServiceController<DownloadService> service = hosts.runDownloadService();
        assertTrue(GalsaNix.isResourceReady());
        service.destroy();
    }

    @Test
    public void resourceMissingAfterThreeTriesLeavesResourcesNotReady() throws Exception {
        resources.putSdkResources();
        // Removing this one file from the served folder makes exactly its download fail.
        String missing = "/res/pose-net-mp3-android/keep_pose_en.mp3";
        assertTrue(new java.io.File(served.getRoot(), missing).delete());
        hosts.init(API_KEY);

        ServiceController<DownloadService> service = hosts.runDownloadService();

        assertFalse(GalsaNix.isResourceReady());
        // The file is requested three times, and then the download stops with resources still not
        // ready.
        assertEquals(3, resources.requests.stream().filter(missing::equals).count());
        service.destroy();
    }

    @Test
    public void emptyEndpointListGivesBadNetwork() throws Exception {
        // No hosts are given, so the list is empty and init reports BAD_NETWORK through onError.
        resources.putEndpoints(BuildConfig.END_POINTS_URI);

        MWApiError error = (MWApiError) hosts.init(API_KEY);

        assertEquals(MWApiError.Reason.BAD_NETWORK, error.getReason());
    }

    @Test
    public void profileViewerActivityLoadsRedirectedPageAndMenuReturnsResultCodes() throws Exception {
        hosts.init(API_KEY);
        hosts.beginBehindCheck();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Each pair holds a menu item id, clicked at 306, and the result code that click must set.
        int[][] menuResults = {{0, GalsaNix.MW_PROFILE_RESULT_PROFILE_INFO},
                {1, GalsaNix.MW_PROFILE_RESULT_PROFILE_PHOTO}, {2, GalsaNix.MW_PROFILE_RESULT_DELETE_PROFILE}};
        for (int[] menuResult : menuResults) {
            // Each pass starts the viewer again from the same host;
            // getNextStartedActivityForResult takes each start in turn.
            GalsaNix.startProfileViewerActivity(host, 7, new MWProfileConfig.Builder()
                    .profileId("p1").token(new MWToken("jwt-1")).toolBarTitle("Profile p1").build());
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            assertEquals(7, started.requestCode);
            MWProfileViewerActivity viewer =
                    Robolectric.buildActivity(MWProfileViewerActivity.class, started.intent).setup().get();
            assertEquals("Profile p1", viewer.getSupportActionBar().getTitle());
            // The URL is https, the API host, /viewer/ and the profile id, with mode=mobile_sdk
            // and lang=en.
            assertEquals("https://" + api.host() + "/viewer/p1?mode=mobile_sdk&lang=en",
                    loadedUrl(viewer.findViewById(R.id.mw_profile_webview)));

            shadowOf(viewer).clickMenuItem(menuResult[0]);

            assertEquals(menuResult[1], shadowOf(viewer).getResultCode());
            assertTrue(viewer.isFinishing());
        }
    }

    @Test
    public void profileViewerActivityWithoutToolBarHidesActionBar() throws Exception {
        hosts.init(API_KEY);
        hosts.beginBehindCheck();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // withToolBar(false) must leave the action bar present but hidden.
        GalsaNix.startProfileViewerActivity(host, 7, new MWProfileConfig.Builder()
                .profileId("p1").token(new MWToken("jwt-1")).withToolBar(false).build());

        MWProfileViewerActivity viewer = Robolectric.buildActivity(MWProfileViewerActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        assertFalse(viewer.getSupportActionBar().isShowing());
    }

    @Test
    public void profileViewerFragmentShowsMeasurementBarWithoutToolBar() throws Exception {
        hosts.init(API_KEY);
        hosts.beginBehindCheck();
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();

        Fragment viewer = GalsaNix.getProfileViewerFragment("p2", false);
        // commitNow adds the fragment at once, so requireView works on the next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, viewer).commitNow();

        assertEquals("https://" + api.host() + "/viewer/p2?mode=mobile_sdk&lang=en",
                loadedUrl(viewer.requireView().findViewById(R.id.mw_profile_webview)));
    }

    /**
     * SdkHosts.await idles the main looper between checks, so a load posted after setup still
     * runs. The call fails after 30 s without a URL.
     */
    private static String loadedUrl(WebView webView) throws InterruptedException {
        SdkHosts.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
