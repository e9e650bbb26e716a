package com.galsanix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galsanix.sdk.callbacks.MWApiCallback;
import com.galsanix.sdk.callbacks.errors.MWApiError;
import com.galsanix.sdk.res.DownloadService;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import servers.ApiHost;
import servers.ResourceHost;
import servers.SdkServers;

/**
 * What each test of the SDK starts from: a fresh process (the SDK's static state reset) with the
 * stand-in resource host (serving from a folder) and API host running. The API host refuses the
 * SDK's check of its keys (a licence check); a test of a feature behind that check begins behind
 * it with beginBehindCheck().
 */
public final class SdkHosts implements AutoCloseable {
    public static final String CLIENT_ID = "client-1";
    public static final String API_KEY = "key-1";

    public final Application app = RuntimeEnvironment.getApplication();
    private final SdkServers servers;
    public final ResourceHost resources;
    public final ApiHost api;

    public SdkHosts(File served) throws Exception {
        // The SDK keeps these in static fields that outlive one test. Every test starts unchecked
        // and with resources not ready.
        setStatic("checked", false);
        setStatic("resourceReady", false);
        // This marks the download service as not running, so this test's init or launcher starts
        // it again.
        DownloadService.Companion.setNotRunning(true);
        servers = new SdkServers(served);
        resources = servers.resources;
        api = servers.api;
    }

    @Override
    public void close() {
        servers.close();
        // Init overwrites these from the app config, for example 7 and 10 in GalsaNixTest. Putting
        // back 5, 5, 8, 8 keeps later tests from seeing those values.
        MWConstants.CONSTRAIN_BACK_PITCH = 5;
        MWConstants.CONSTRAIN_BACK_YAW = 5;
        MWConstants.CONSTRAIN_FRONT_PITCH = 8;
        MWConstants.CONSTRAIN_FRONT_YAW = 8;
    }

    /** Calls GalsaNix.init and returns what its callback got: the result, or the MWApiError. */
    public Object init(String apiKey) throws InterruptedException {
        // The atomic reference and the latch hand the callback's result to the test thread,
        // whichever thread calls back.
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
        // Fails after 20 s without a callback instead of hanging.
        assertTrue("init called back", done.await(20, TimeUnit.SECONDS));
        return got.get();
    }

    /** The test's own call: it begins behind the SDK's server check, which no stand-in passes. */
    public void beginBehindCheck() throws ReflectiveOperationException {
        setStatic("checked", true);
    }

    /** Runs the DownloadService that was started, until it stops itself. */
    public ServiceController<DownloadService> runDownloadService() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the download was started", started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        // The service is only created. It then works through the download and must stop itself,
        // which the await below waits for.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, started).create();
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    /** Runs the main looper until condition holds, for 30 s at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time. Each round idles the main looper, then sleeps 20 ms so
        // background threads can move on.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The fields are private statics of GalsaNix: the name must match exactly, and the target is
     * null.
     */
    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        Field field = GalsaNix.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
