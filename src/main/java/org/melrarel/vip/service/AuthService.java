package org.melrarel.vip.service;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.melrarel.vip.b.ExpansionCallback;
import org.melrarel.vip.util.Tools;

import java.util.function.Consumer;

/**
 * Signs in at the portal. The portal sets the session cookie, and answers with the account and,
 * unless the app's cached copy is current, the games catalogue and its digest. An app older than
 * the portal accepts gets onStart.
 */
public class AuthService extends PortalService {

    /**
     * Signs in with the user name and password, both encoded by Tools.encodeCredential: signed in
     * goes to onSuccess(account, games or null, digest).
     */
    public void login(String user, String pass, ExpansionCallback callback) {
        login(body("user", user, "pass", pass, "version", appVersion(), "hash", Tools.readStoredHash()), callback,
                answer -> callback.onSuccess(text(answer, "user"), text(answer, "games"), text(answer, "hash")));
    }

    /**
     * Signs in again with the saved payload (Tools.getLoginPayload) to refresh the account:
     * the refreshed account goes to onFile, then onFinish follows.
     */
    public void login(JSONObject payload, ExpansionCallback callback) {
        login(body("payload", payload, "version", appVersion()), callback, answer -> {
            callback.onFile(text(answer, "user"));
            callback.onFinish();
        });
    }

    private void login(JSONObject body, ExpansionCallback callback, Consumer<JsonObject> signedIn) {
        post("login", body, answer -> {
            if ("update".equals(text(answer, "result"))) {
                callback.onStart();
            } else {
                signedIn.accept(answer);
            }
        }, callback::onMessage, callback::onFinish, callback::onFailure);
    }
}
