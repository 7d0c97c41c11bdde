package org.melrarel.vip.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;
import org.melrarel.vip.b.ErrorCallback;
import org.melrarel.vip.c.ResourceInfo;
import org.melrarel.vip.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs in the foreground with the licence notification while the member is signed in. It asks
 * the portal every CHECK_INTERVAL for catalogue updates newer than the cached catalogue and
 * posts one notification for each new game or updated mod, and the session-expired notification
 * once the portal no longer knows the session.
 */
public class BackgroundService extends Service {

    private static final long CHECK_INTERVAL = 15 * 60 * 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = this::checkUpdates;
    /** Each update notified so far; ResourceInfo.equals keeps one from being notified twice. */
    private final List<ResourceInfo> notified = new ArrayList<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Tools.showLicenseNotification(this);
        handler.removeCallbacks(check);
        handler.post(check);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void checkUpdates() {
        JSONObject payload = Tools.getLoginPayload();
        if (payload == null) {
            stopSelf();
            return;
        }
        new AccountApiService().checkUpdates(payload, Tools.getMaxGameVersion(), Tools.getMaxGameBuild(),
                new ErrorCallback() {
                    @Override
                    public void onSuccess(String resources, String s2, String s3) {
                        List<ResourceInfo> updates = new Gson().fromJson(resources,
                                new TypeToken<ArrayList<ResourceInfo>>() {}.getType());
                        for (ResourceInfo update : updates) {
                            if (!notified.contains(update)) {
                                notified.add(update);
                                Tools.showUpdateNotification(BackgroundService.this, update);
                            }
                        }
                        handler.postDelayed(check, CHECK_INTERVAL);
                    }

                    @Override
                    public void onFinish() {
                        Tools.showSessionExpiredNotification(BackgroundService.this);
                        stopSelf();
                    }

                    @Override
                    public void onMessage(String message) {
                        handler.postDelayed(check, CHECK_INTERVAL);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        handler.postDelayed(check, CHECK_INTERVAL);
                    }

                    @Override
                    public void onProgress(String progressMax, String progress) {
                    }
                });
    }
}
