package org.melrarel.vip.util;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.Interceptor;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.storage.StoragePaths;

/**
 * An interceptor class implementing {@link Interceptor} interface.
 * Cookies from "Set-Cookie" response headers that contain the tracked cookie name
 * are saved to the app's SharedPreferences
 *
 */
public class CookieSaveInterceptor implements Interceptor {

    /**
     * The context argument is ignored; preferences are always opened through AppStub's application
     * context.
     */
    public CookieSaveInterceptor(Context context) {

    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());

        // Preferences are only read and written when the response carries at least one Set-Cookie
        // header.
        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            SharedPreferences prefs = AppStub.getAppContext().getSharedPreferences(
                StoragePaths.prefsName, Context.MODE_PRIVATE);
            // work on a copy, the stored set must not be modified in place
            HashSet<String> cookies = new HashSet<>(prefs.getStringSet(StoragePaths.cookiesKey,
                new HashSet<>()));
            for (String header : originalResponse.headers("Set-Cookie")) {
                // Matching is by substring, so a header counts if the tracked name appears
                // anywhere in it, not only as the cookie name.
                if (header.contains(StoragePaths.cookieName)) {
                    // find and remove the previously stored cookie
                    Iterator<String> iterator = cookies.iterator();
                    // Every stored entry containing the name is dropped before the new header is
                    // added, so at most one tracked cookie is kept. If several headers match, the
                    // last one wins. Other stored cookies stay as they are.
                    while (iterator.hasNext()) {
                        String cookie = iterator.next();
                        if (cookie.contains(StoragePaths.cookieName)) {
                            iterator.remove();
                        }
                    }
                    // then add the new one
                    cookies.add(header);
                }
            }

            // The set is written back even when no header matched, in which case its contents are
            // unchanged.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(StoragePaths.cookiesKey, cookies).apply();
            editor.commit();
        }

        return originalResponse;
    }

}
