package org.melrarel.vip.util;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashSet;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.storage.StoragePaths;

/**
 * An interceptor class implementing {@link Interceptor} interface.
 * Every cookie stored in this app's SharedPreferences is added to the outgoing request
 *
 */
public class CookieSendInterceptor implements Interceptor {

    /**
     * The context argument is ignored; preferences come from AppStub's application context.
     */
    public CookieSendInterceptor(Context context) {

    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        //Build new request from the original request
        Request.Builder requestBuilder = chain.request().newBuilder();

        SharedPreferences prefs = AppStub.getAppContext().getSharedPreferences(StoragePaths.prefsName,
            Context.MODE_PRIVATE);
        // The stored set is only read here. Nothing in this interceptor changes it.
        HashSet<String> cookies = (HashSet<String>)prefs.getStringSet(StoragePaths.cookiesKey,
            new HashSet<>());
        for (String cookie : cookies) {
            // Each stored entry becomes its own Cookie header. An empty set adds no header, and
            // the request goes out as built from the original.
            requestBuilder.addHeader("Cookie", cookie);
        }
        Request requestNew = requestBuilder.build();

        //Send off the request for further interceptor processing and final fetch
        Response originalResponse = chain.proceed(requestNew);

        return originalResponse;
    }

}
