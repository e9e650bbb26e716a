package com.galsanix.sdk.api;

import android.os.Build;
import android.util.Log;

import o.c0;
import o.e0;
import o.l0.a;
import o.y;

import s.u_2;

/**
 * MW Retrofit object.
 */
public class MWRetrofit {
    private final u_2 mRetrofit;

    /**
     * Every request gets the client id and device details as query parameters, plus JSON Accept
     * and Content-Type headers.
     */
    public MWRetrofit(final String clientId, String baseUrl) {
        a interceptor = new a(message -> Log.d("MWHttpLogger", message));
        interceptor.d(a.a_2.BODY);

        c0.a client = new c0.a();
        // Runs before the logging interceptor is added, so logged requests already carry the extra
        // parameters and headers.
        client.a(chain -> {
            e0 request = chain.d();
            y url = request
                    .j()
                    .k()
                    .b("client_id", clientId)
                    .b("os", "android")
                    .b("os_ver", Build.VERSION.RELEASE)
                    .b("brand", Build.BRAND)
                    .b("model", Build.MODEL)
                    .b("sdk_ver", "4.0.1")
                    .c();

            e0.a request2 = request
                    .h()
                    .a("Accept", "application/json")
                    .a("Content-Type", "application/json")
                    .j(url);

            return chain.a(request2.b());
        });
        client.b(interceptor);

        u_2.b builder = new u_2.b();
        builder.a(s.z.a.a.f());
        builder.f(client.c());
        builder.b(baseUrl);

        mRetrofit = builder.d();
    }

    public u_2 getRetrofit() {
        return mRetrofit;
    }
}
