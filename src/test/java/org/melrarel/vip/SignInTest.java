package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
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

        SharedPreferences prefs = app.getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
        String saved = prefs.getString(StoragePaths.setting5, null);
        assertFalse(saved.contains("wonderland"));
        assertEquals("alice::-::wonderland", Tools.x1(saved));
        assertTrue(prefs.contains(StoragePaths.setting6));
        assertTrue(Tools.readCachedGames().contains("com.example.skyracer"));
        assertEquals(Tools.hashString(Tools.readCachedGames()), Tools.readStoredHash());
        assertEquals(THIS_DEVICE, Tools.getUserData().deviceId);
    }

    @Test
    public void wrongPasswordShowsThePortalsMessage() {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.edUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.edPassword)).setText("queen");
        pause();
        login.findViewById(R.id.button_LogIn).performClick();

        assertEquals("Wrong user name or password.", await("the message", ShadowToast::getTextOfLatestToast));
        assertEquals(null, Tools.getUserData());
    }

    @Test
    public void tooOldAppIsToldToUpdate() {
        portal.setMinAppVersion(2);
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.edUsername)).setText("alice");
        ((EditText) login.findViewById(R.id.edPassword)).setText("wonderland");
        pause();
        login.findViewById(R.id.button_LogIn).performClick();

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
        assertEquals("bob", Tools.getUserData().userName);
    }
}
