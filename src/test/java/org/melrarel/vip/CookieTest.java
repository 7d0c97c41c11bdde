/*
 * Checks the session cookie's round trip through an OkHttp client whose last interceptor plays the
 * server, so no network is used. The send interceptor must add every stored cookie as a Cookie
 * header, and the save interceptor must update the stored set from Set-Cookie headers. sentCookies
 * collects the Cookie headers the fake server received.
 */
package org.melrarel.vip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.melrarel.vip.storage.StoragePaths;
import org.melrarel.vip.util.CookieSaveInterceptor;
import org.melrarel.vip.util.CookieSendInterceptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** The session cookie's round trip through the two interceptors, as RetrofitProvider joins them. */
public class CookieTest extends AppTest {

    /**
     * Filled by the fake server with each Cookie header of the request it receives; a new list for
     * each test.
     */
    private final List<String> sentCookies = new ArrayList<>();

    @Test
    public void setCookieReplacesOnlyTheTrackedCookie() throws IOException {
        // commit() writes synchronously, so the interceptors read the new set at once.
        prefs().edit().putStringSet(StoragePaths.cookiesKey,
                Set.of(StoragePaths.cookieName + "=old; Path=/", "theme=dark")).commit();

        // The server answers with a new tracked cookie and with "other=1".
        call(StoragePaths.cookieName + "=new; Path=/", "other=1");

        // Only the tracked cookie is replaced: "other=1" is not stored and "theme=dark" is kept.
        assertEquals(Set.of(StoragePaths.cookieName + "=new; Path=/", "theme=dark"),
                new HashSet<>(prefs().getStringSet(StoragePaths.cookiesKey, null)));
    }

    @Test
    public void everyStoredCookieIsSent() throws IOException {
        prefs().edit().putStringSet(StoragePaths.cookiesKey,
                Set.of(StoragePaths.cookieName + "=abc", "theme=dark")).commit();

        call();

        assertEquals(Set.of(StoragePaths.cookieName + "=abc", "theme=dark"), new HashSet<>(sentCookies));
    }

    /** One call through both interceptors to a server that answers with these Set-Cookie headers. */
    private void call(String... setCookies) throws IOException {
        // The server interceptor builds its response without calling proceed, so the chain ends
        // here.
        Interceptor server = chain -> {
            sentCookies.addAll(chain.request().headers("Cookie"));
            Response.Builder response = new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK").body(ResponseBody.create(null, ""));
            for (String cookie : setCookies) {
                response.addHeader("Set-Cookie", cookie);
            }
            return response.build();
        };
        // The send interceptor comes first so its headers reach the server, and the save
        // interceptor sees the response on its way back; close() releases the body.
        new OkHttpClient.Builder()
                .addInterceptor(new CookieSendInterceptor(app))
                .addInterceptor(new CookieSaveInterceptor(app))
                .addInterceptor(server)
                .build()
                .newCall(new Request.Builder().url("http://127.0.0.1/").build())
                .execute()
                .close();
    }
}
