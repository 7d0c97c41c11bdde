package org.melrarel.vip.util;

import f.a0;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.storage.StoragePaths;

import retrofit2.r;
import retrofit2.w.b.k;

/**
 * An abstract class to provide customized Retrofit object for subclasses
 *
 */
public abstract class RetrofitProvider {


    private r retrofit;

    protected r getRetrofit() {
        // Built on first use and cached in this instance, so later calls share one client and its
        // interceptors.
        if (retrofit == null) {
            a0.a client = new a0.a();
            // The send interceptor is registered first, so it runs outside the save interceptor
            // for each call.
            client.a(new CookieSendInterceptor(AppStub.getAppContext()));
            client.a(new CookieSaveInterceptor(AppStub.getAppContext()));
            a0 okHttpClient = client.b();

            r.b builder = new r.b();
            builder.b(StoragePaths.baseUrl);
            builder.a(k.f());
            builder.a(retrofit2.w.a.a.f());
            builder.f(okHttpClient);
            retrofit = builder.d();
        }
        return retrofit;
    }

}
