/*
 * Checks that the launcher intent opens LoginActivity with user name, password and sign-in button
 * visible, and that signing in with only a user name shows the length warning dialog instead of
 * contacting the portal.
 */
package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.melrarel.vip.view.activities.LoginActivity;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void loginScreenAsksForUserNameAndPassword() {
        LoginActivity login = launch(LoginActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.edUsername).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.edPassword).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.button_LogIn).getVisibility());

        ((EditText) login.findViewById(R.id.edUsername)).setText("alice");
        pause();
        login.findViewById(R.id.button_LogIn).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.txtInfoUserPassLength),
                ((MaterialDialog) dialog).getContentView().getText().toString());
    }
}
