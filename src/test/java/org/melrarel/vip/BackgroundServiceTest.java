/*
 * Robolectric tests of the background service that the app starts on sign-in. Each test signs in
 * through the AppTest helpers, takes the service intent the app started and drives it with a
 * ServiceController, then reads what the service posted through the shadow NotificationManager.
 * Update notifications are picked out by their channel and turned into sorted "title: text"
 * strings, so the order they were posted in does not matter. The session test lets the portal end
 * its sessions between sign-in and service start, so the service's first check meets a session the
 * portal no longer knows.
 */
package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.melrarel.vip.service.BackgroundService;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class BackgroundServiceTest extends AppTest {

    @Test
    public void runsInTheForegroundWithTheLicenceNotification() {
        // startedService() signs in and starts the service; get() gives the running instance whose
        // foreground notification is read.
        BackgroundService service = startedService().get();

        Notification licence = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.txtLicenseActive), shadowOf(licence).getContentTitle().toString());
        assertEquals("licenseStatus", licence.getChannelId());
        // The licence notification is posted on the "licenseStatus" channel under id 3002; the
        // session test below expects id 3000 instead.
        assertEquals(3002, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void notifiesEachNewGameAndUpdatedModOnce() {
        startedService();
        List<String> expected = List.of(
                app.getString(R.string.txtUpdateUpdatedMod) + ": " + app.getString(R.string.txtUpdateUpdatedModBody, "Sky Racer"),
                app.getString(R.string.txtUpdateNewGame) + ": " + app.getString(R.string.txtUpdateNewGameBody, "Galaxy Wars"));
        // The checks run asynchronously, so wait until exactly two update notifications exist
        // before comparing them.
        await("the update notifications", () -> updates().size() == 2);
        assertEquals(expected, updates());

        // Advancing the main looper by 15 minutes lets the next periodic check run; the list must
        // stay the same, so a game or mod already notified is not notified a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15)); // the next check
        settle();
        assertEquals(expected, updates());
        // The PendingIntent's saved intent shows where tapping the first update notification
        // leads.
        Intent open = shadowOf(updateNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainNavigationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("isUpdate", 0));
    }

    @Test
    public void sessionThePortalNoLongerKnowsIsNotified() {
        // portal::endSessions runs after sign-in but before the service starts.
        ServiceController<BackgroundService> service = startedService(portal::endSessions);

        await("the session-expired notification", () -> notifications().getNotification(3000));
        assertEquals(app.getString(R.string.txtSessionExpiredTitle),
                shadowOf(notifications().getNotification(3000)).getContentTitle().toString());
        // Besides notifying, the service must stop itself once the session is gone.
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
    }

    private ServiceController<BackgroundService> startedService() {
        // No portal action between sign-in and service start.
        return startedService(() -> { });
    }

    /** Signs in, then runs the service that the app starts, once the portal has done its part. */
    private ServiceController<BackgroundService> startedService(Runnable portalMeanwhile) {
        // Signing in is what makes the app start the service; getNextStartedService then returns
        // that intent, and the assertion fails if some other service was started first.
        signIn("alice", "wonderland");
        portalMeanwhile.run();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        // create() followed by startCommand(flags 0, startId 1) runs the service through the
        // lifecycle the system would.
        return Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Keeps only the "updatedGame" channel, so the licence and session notifications are left out.
     */
    private List<Notification> updateNotifications() {
        List<Notification> updates = new ArrayList<>();
        for (Notification notification : notifications().getAllNotifications()) {
            if ("updatedGame".equals(notification.getChannelId())) {
                updates.add(notification);
            }
        }
        return updates;
    }

    /** The update notifications' title and text, sorted. */
    private List<String> updates() {
        List<String> updates = new ArrayList<>();
        for (Notification notification : updateNotifications()) {
            updates.add(shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        }
        // A null comparator sorts in natural String order.
        updates.sort(null);
        return updates;
    }
}
