package org.melrarel.vip.service;

import org.json.JSONObject;
import org.melrarel.vip.b.ExpansionCallback;
import org.melrarel.vip.util.Tools;

/**
 * Signs in at the portal. The portal sets the session cookie, and answers with the account and,
 * unless the app's cached copy is current, the games catalogue and its digest.
 */
public class AuthService extends PortalService {

    /**
     * Signs in with the user name and password, both encoded by Tools.x2: signed in goes to
     * onSuccess(account, games or null, digest), an app too old to onStart.
     */
    public void login(String user, String pass, ExpansionCallback callback) {
        post("login", body("user", user, "pass", pass, "version", appVersion(), "hash", Tools.readStoredHash()),
                answer -> {
                    if ("update".equals(text(answer, "result"))) {
                        callback.onStart();
                    } else {
                        callback.onSuccess(text(answer, "user"), text(answer, "games"), text(answer, "hash"));
                    }
                }, callback::onMessage, callback::onFinish, callback::onFailure);
    }

    /**
     * Signs in again with the saved payload (Tools.buildAnalyticsJson) to refresh the account:
     * the refreshed account goes to onFile, then onFinish follows.
     */
    public void login(JSONObject payload, ExpansionCallback callback) {
        post("login", body("payload", payload, "version", appVersion()),
                answer -> {
                    if ("update".equals(text(answer, "result"))) {
                        callback.onStart();
                    } else {
                        callback.onFile(text(answer, "user"));
                        callback.onFinish();
                    }
                }, callback::onMessage, callback::onFinish, callback::onFailure);
    }
}
