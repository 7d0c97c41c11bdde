/*
 * Covers signing in against the shared portal, whose accounts, minimum app version and sessions
 * the tests steer. A right password saves the credentials in encoded form, a session and the
 * catalogue with its digest, and a second launch goes straight to MainNavigationActivity. A wrong
 * password, a too-old app, saved credentials, the profile screen and a session ended by the portal
 * each get a test; results that arrive asynchronously are waited for with await.
 */
package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import org.melrarel.vip.c.UserInfo;
import org.melrarel.vip.service.BackgroundService;
import org.melrarel.vip.storage.StoragePaths;
import org.melrarel.vip.util.Tools;
import org.melrarel.vip.view.activities.LoginActivity;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTest {

    @Test
    public void rightPasswordOpensTheAppAndKeepsTheSession() {
        signIn("alice", "wonderland");

        SharedPreferences prefs = prefs();
        String saved = prefs.getString(StoragePaths.credentialsKey, null);
        // The password must not appear in the saved value; decoding gives user and password joined
        // by "::-::".
        assertFalse(saved.contains("wonderland"));
        assertEquals("alice::-::wonderland", Tools.decodeCredential(saved));
        assertTrue(prefs.contains(StoragePaths.sessionKey));
        assertTrue(Tools.readCachedGames().contains("com.example.skyracer"));
        // The stored hash is the digest of the cached catalogue text, which the portal compares to
        // answer no catalogue when it is current.
        assertEquals(Tools.hashString(Tools.readCachedGames()), Tools.readStoredHash());
        assertEquals(THIS_DEVICE, Tools.getUserData().deviceId);

        LoginActivity again = launch(LoginActivity.class, null);
        assertEquals(MainNavigationActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordShowsThePortalsMessage() {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.edUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.edPassword)).setText("queen");
        pause();
        login.findViewById(R.id.button_LogIn).performClick();

        // The portal's own text for credentials that match no account, shown as a toast once the
        // answer arrives.
        assertEquals("Wrong user name or password.", await("the message", ShadowToast::getTextOfLatestToast));
        assertEquals(null, Tools.getUserData());
    }

    @Test
    public void tooOldAppIsToldToUpdate() {
        // Raising the portal's minimum makes its login answer "update" instead of signing in.
        portal.setMinAppVersion(2);
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.edUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.edPassword)).setText("wonderland");
        pause();
        login.findViewById(R.id.button_LogIn).performClick();

        // Gives null until a MaterialDialog with a content view is showing, so await keeps waiting
        // until then.
        MaterialDialog dialog = await("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView() != null
                ? (MaterialDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(login.getString(R.string.txtAppUpdateRequired), dialog.getContentView().getText().toString());
    }

    @Test
    public void savedCredentialsSignInByThemselves() {
        Tools.saveCredentials("bob", "builder");
        launch(LoginActivity.class, null);

        assertEquals(MainNavigationActivity.class.getName(), nextActivity().getComponent().getClassName());
        // No fields were filled in; the saved credentials alone signed bob in.
        assertEquals("bob", Tools.getUserData().userName);
    }

    @Test
    public void profileShowsTheAccountAndItsSyncRestartsTheApp() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        UserInfo signedIn = Tools.getUserData();
        shadowOf(main).clickMenuItem(R.string.txtMenuProfile);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.txtMenuProfile), main.getSupportActionBar().getTitle().toString());
        assertEquals("alice", text(main, R.id.txtProfileUser));
        assertEquals("alice@example.org", text(main, R.id.txtProfileEmail));
        // The expiry is held in seconds, so it is multiplied by 1000 for Date; startsWith allows
        // text after the date.
        assertTrue(text(main, R.id.textViewVipExpDate).startsWith(
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(1893456000L * 1000))));
        TextView status = main.findViewById(R.id.textViewLicStatus);
        // The portal answers license_status 0 for every account, which the profile shows as
        // expired in yellow.
        assertEquals(main.getString(R.string.txtLicenseExpired), status.getText().toString());
        assertEquals(main.getColor(R.color.md_yellow_500), status.getCurrentTextColor());
        assertEquals("2", text(main, R.id.textViewMaxDevices));
        assertEquals("3", text(main, R.id.textViewLicResets));
        ImageView avatar = main.findViewById(R.id.profileAvatarView);
        // The avatar is fetched from the portal's image link, so the test waits for it to load.
        await("the avatar", avatar::getDrawable);

        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        // The sync replaced the user object with a new one for the same account.
        assertNotEquals(signedIn, Tools.getUserData());
        assertEquals("alice", Tools.getUserData().userName);
    }

    @Test
    public void sessionEndedByThePortalSignsOut() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        // With every session forgotten, the portal answers "expired" to the next request.
        portal.endSessions();
        shadowOf(main).clickMenuItem(R.string.txtMenuAllGames);

        Intent next = nextActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(Tools.getUserData());
        SharedPreferences prefs = prefs();
        // Signing out removes both the saved credentials and the session and stops
        // BackgroundService.
        assertFalse(prefs.contains(StoragePaths.credentialsKey));
        assertFalse(prefs.contains(StoragePaths.sessionKey));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(BackgroundService.class.getName(), stopped.getComponent().getClassName());
    }
}
