package org.melrarel.vip.service;

import org.json.JSONObject;
import org.melrarel.vip.b.IntCallback;

/**
 * The devices on the account. A session the portal no longer knows ends in onFinish.
 */
public class DeviceApiService extends PortalService {

    /**
     * Lists the devices: onProgress(account, devices).
     */
    public void listDevices(JSONObject payload, IntCallback callback) {
        post("devices", body("payload", payload),
                answer -> callback.onProgress(text(answer, "user"), text(answer, "devices")),
                callback::onMessage, callback::onFinish, callback::onFailure);
    }

    /**
     * Adds this device: onSuccess(account, devices, their count).
     */
    public void addDevice(JSONObject payload, String deviceId, IntCallback callback) {
        post("device-add", body("payload", payload, "device", deviceId),
                answer -> callback.onSuccess(text(answer, "user"), text(answer, "devices"), answer.get("count").getAsInt()),
                callback::onMessage, callback::onFinish, callback::onFailure);
    }

    /**
     * Removes the device listed at position: onSuccess(account, devices, their count).
     */
    public void removeDevice(JSONObject payload, String deviceId, int position, IntCallback callback) {
        post("device-remove", body("payload", payload, "device", deviceId, "position", position),
                answer -> callback.onSuccess(text(answer, "user"), text(answer, "devices"), answer.get("count").getAsInt()),
                callback::onMessage, callback::onFinish, callback::onFailure);
    }
}
