package org.melrarel.vip.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.melrarel.vip.AppStub;
import org.melrarel.vip.util.RetrofitProvider;

import java.io.IOException;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A call to the portal. Each answer is a JSON object whose "result" says what it is: "message"
 * (a refusal with its text), "expired" (the session is over), "update" (this app is too old), or
 * "ok". The answer reaches its callback on the main thread.
 */
public abstract class PortalService extends RetrofitProvider {

    /**
     * Posts the body to api/&lt;action&gt;: a "message" answer goes to message, "expired" to
     * finish, any other answer to ok, and a failed call or an unreadable answer to failure.
     */
    protected void post(String action, JSONObject body, Consumer<JsonObject> ok, Consumer<String> message,
                        Runnable finish, Consumer<Exception> failure) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        getRetrofit().create(PortalApi.class).post(action, body.toString()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                JsonObject answer;
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("The portal answered " + response.code());
                    }
                    answer = JsonParser.parseString(response.body()).getAsJsonObject();
                } catch (IOException | RuntimeException e) {
                    mainThread.post(() -> failure.accept(e));
                    return;
                }
                String result = text(answer, "result");
                if ("message".equals(result)) {
                    mainThread.post(() -> message.accept(text(answer, "message")));
                } else if ("expired".equals(result)) {
                    mainThread.post(finish);
                } else {
                    mainThread.post(() -> ok.accept(answer));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                mainThread.post(() -> failure.accept(t instanceof Exception ? (Exception) t : new IOException(t)));
            }
        });
    }

    /**
     * A request body of key and value pairs; a null value leaves its key out.
     */
    protected static JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                body.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    /**
     * The answer's value under key as text: a string as it is, anything else as JSON, or null.
     */
    protected static String text(JsonObject answer, String key) {
        JsonElement value = answer.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /**
     * This app's version code, which the portal compares with the oldest version it accepts.
     */
    protected static long appVersion() {
        Context context = AppStub.getAppContext();
        try {
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
