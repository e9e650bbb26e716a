package com.galsanix.sdk.api;

import android.util.Log;

import h.d.d.g_2;
import h.d.d.m_2;

import java.io.IOException;

import o.c0;
import o.l0.a;

import s.d;
import s.t_2;
import s.u_2;

/**
 * Helper class to fetch the production endpoints.
 */
public class EndPoint {
    /**
     * Returns an empty array on an I/O failure or when the body lacks "prod", so callers never see
     * null.
     */
    private static g_2 executeWebservice(d<m_2> call) {
        t_2<m_2> response;

        try {
            response = call.b();
        } catch (IOException e) {
            e.printStackTrace();

            return new g_2();
        }

        m_2 json = response.a();

        // Only the "prod" member is read; a body without it yields an empty array.
        if (json != null && json.r("prod")) {
            return json.o("prod").c();
        } else {
            return new g_2();
        }
    }

    public static EPWebservice getWebservice(String url) {
        // Logs full request and response bodies under the "MWHttpLogger" tag.
        a interceptor = new a(message -> Log.d("MWHttpLogger", message));
        interceptor.d(a.a_2.BODY);

        c0.a client = new c0.a();
        client.b(interceptor);

        u_2.b builder = new u_2.b();
        builder.f(client.c());
        builder.b(url);
        builder.a(s.z.a.a.f());

        return builder.d().b(EPWebservice.class);
    }

    /**
     * Runs the call synchronously, so it must not be called on the main thread.
     */
    public static g_2 request(String baseUrl, String endPointsJson) {
        return executeWebservice(getWebservice(baseUrl).getEndPoints(endPointsJson));
    }
}
