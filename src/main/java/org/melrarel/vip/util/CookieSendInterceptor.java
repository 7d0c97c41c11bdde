package org.melrarel.vip.util;

import android.content.Context;
import android.content.SharedPreferences;

import f.d0;
import f.f0;
import f.x;

import java.util.HashSet;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.storage.StoragePaths;

/**
 * An interceptor class implementing {@link x} interface.
 * Every cookie stored in this app's SharedPreferences is added to the outgoing request
 *
 */
public class CookieSendInterceptor implements x {

    /**
     * The context argument is ignored; preferences come from AppStub's application context.
     */
    public CookieSendInterceptor(Context context) {

    }

    @Override
    public f0 a(x.a chain) {
        //Build new request from the original request
        d0.a requestBuilder = chain.i().h();

        SharedPreferences prefs = AppStub.getAppContext().getSharedPreferences(StoragePaths.prefsName,
            Context.MODE_PRIVATE);
        // The stored set is only read here. Nothing in this interceptor changes it.
        HashSet<String> cookies = (HashSet<String>)prefs.getStringSet(StoragePaths.cookiesKey,
            new HashSet<>());
        for (String cookie : cookies) {
            // Each stored entry becomes its own Cookie header. An empty set adds no header, and
            // the request goes out as built from the original.
            requestBuilder.a("Cookie", cookie);
        }
        d0 requestNew = requestBuilder.b();

        //Send off the request for further interceptor processing and final fetch
        f0 originalResponse = chain.d(requestNew);

        return originalResponse;
    }

}
