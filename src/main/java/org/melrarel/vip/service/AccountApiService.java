package org.melrarel.vip.service;

import org.json.JSONObject;
import org.melrarel.vip.b.ErrorCallback;
import org.melrarel.vip.util.Tools;

/**
 * The account's catalogue, download reports and catalogue updates. A session the portal no
 * longer knows ends in onFinish.
 */
public class AccountApiService extends PortalService {

    /**
     * Fetches the account and the catalogue: onSuccess(account, games or null when the cached copy
     * is current, digest).
     */
    public void fetchGames(JSONObject payload, ErrorCallback callback) {
        post("games", body("payload", payload, "hash", Tools.readStoredHash()),
                answer -> callback.onSuccess(text(answer, "user"), text(answer, "games"), text(answer, "hash")),
                callback::onMessage, callback::onFinish, callback::onFailure);
    }

    /**
     * Reports a finished download of the game resourceId: onSuccess(the portal's text, null, null).
     */
    public void reportDownload(JSONObject payload, int resourceId, ErrorCallback callback) {
        post("download", body("payload", payload, "resource_id", resourceId),
                answer -> callback.onSuccess(text(answer, "message"), null, null),
                callback::onMessage, callback::onFinish, callback::onFailure);
    }

    /**
     * Asks for the catalogue updates newer than the cached catalogue's highest resource id and
     * version id: onSuccess(the ResourceInfo entries as JSON, null, null).
     */
    public void checkUpdates(JSONObject payload, int maxVersion, int maxBuild, ErrorCallback callback) {
        post("updates", body("payload", payload, "version", maxVersion, "build", maxBuild),
                answer -> callback.onSuccess(text(answer, "resources"), null, null),
                callback::onMessage, callback::onFinish, callback::onFailure);
    }
}
