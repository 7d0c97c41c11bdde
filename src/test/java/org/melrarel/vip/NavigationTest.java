/*
 * Drives the signed-in main screen under Robolectric, from the toolbar menu through the home page,
 * the settings screen and the about screen. Each test signs in or launches MainNavigationActivity,
 * clicks a menu item, then idles the main looper so the queued screen change has run before it
 * reads views. The settings tests check that a language choice goes through a confirmation dialog,
 * is saved and restarts at sign-in, and that the zip cache is emptied by the switch or the clear
 * button. The default locale captured at construction is put back after every test, so a language
 * chosen in one test does not reach the next.
 */
package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.melrarel.vip.storage.StoragePaths;
import org.melrarel.vip.util.Tools;
import org.melrarel.vip.view.activities.LoginActivity;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class NavigationTest extends AppTest {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void menuOpensEachScreenUnderItsTitle() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(toolbar, main.findViewById(R.id.toolbar));
        Menu menu = toolbar.getMenu();
        List<String> entries = new ArrayList<>();
        // Reads the toolbar menu's titles in menu order, so the comparison below checks both the
        // order and the number of entries.
        for (int i = 0; i < menu.size(); i++) {
            entries.add(menu.getItem(i).getTitle().toString());
        }
        // The thirteen screens in the order the menu is expected to list them; the same array then
        // drives the clicks below.
        int[] screens = {R.string.txtMenuHome, R.string.txtMenuAllGames, R.string.txtMenuRecentGames,
                R.string.txtMenuEnglishGames, R.string.txtMenuChineseGames, R.string.txtMenuKoreanGames,
                R.string.txtMenuJapaneseGames, R.string.txtMenuForeignGames, R.string.txtMenuInstalledGames,
                R.string.txtMenuDeviceManager, R.string.txtMenuProfile, R.string.txtMenuSettings, R.string.txtMenuAbout};
        List<String> titles = new ArrayList<>();
        for (int screen : screens) {
            titles.add(main.getString(screen));
        }
        assertEquals(titles, entries);
        for (int screen : screens) {
            shadowOf(main).clickMenuItem(screen);
            // The screen switch is queued on the main thread, so without idling the toolbar would
            // still show the previous title.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(main.getString(screen), toolbar.getTitle().toString());
        }
    }

    @Test
    public void extrasPickTheFirstScreen() {
        signIn("alice", "wonderland");
        // Each call launches a fresh activity with only that extra set to 1 and maps its toolbar
        // title back to a screen.
        assertEquals(R.string.txtMenuDeviceManager, firstScreen("isDevices"));
        assertEquals(R.string.txtMenuInstalledGames, firstScreen("isInstaller"));
        assertEquals(R.string.txtMenuRecentGames, firstScreen("isUpdate"));
    }

    @Test
    public void withoutASignedInUserItGoesToSignIn() {
        // No signIn call precedes this launch, so there is no user and the activity must forward
        // to LoginActivity.
        launch(MainNavigationActivity.class, new Intent(app, MainNavigationActivity.class));

        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void homeLoadsItsPage() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        WebView web = main.findViewById(R.id.homeWebview);

        assertEquals(main.getString(R.string.txtMenuHome), ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());
        assertEquals("https://homepage.example/blog/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void chosenLanguageIsSavedAppliedAndTheAppRestarts() {
        MainNavigationActivity main = settings();
        Spinner languages = main.findViewById(R.id.spinnerLanguages);
        assertEquals("English", languages.getItemAtPosition(0));
        // Four entries, so valid positions run from 0 to 3.
        assertEquals(4, languages.getCount());

        // Position 1 raises a confirmation dialog; only its positive button saves the choice.
        choose(languages, 1);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Position 1 is stored both as the language code "zh" and as the index 1.
        assertEquals("zh", prefs().getString(StoragePaths.languageKey, null));
        assertEquals(1, prefs().getInt(StoragePaths.languagePositionKey, 0));
        Intent restart = nextActivity();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Launching the restart intent shows the saved language reaching the new activity's
        // configuration.
        LoginActivity login = launch(LoginActivity.class, restart);
        assertEquals("zh", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void cancelPutsTheSavedLanguageBack() {
        MainNavigationActivity main = settings();
        Spinner languages = main.findViewById(R.id.spinnerLanguages);

        choose(languages, 2);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();

        // Cancelling returns the spinner to the saved position 0 and writes no language key.
        assertEquals(0, languages.getSelectedItemPosition());
        assertFalse(prefs().contains(StoragePaths.languageKey));
    }

    @Test
    public void savedLanguagePastTheListIsReset() {
        // Position 4 is one past the last index of a four-entry list, so the screen falls back to
        // 0.
        prefs().edit().putInt(StoragePaths.languagePositionKey, 4).commit();
        Spinner languages = settings().findViewById(R.id.spinnerLanguages);

        assertEquals(0, languages.getSelectedItemPosition());
    }

    @Test
    public void deleteZipsSwitchEmptiesTheZipCacheOnTheNextStart() throws IOException {
        MainNavigationActivity main = settings();
        File zip = zip();

        ((Switch) main.findViewById(R.id.deleteZipSwitch)).setChecked(true);
        // Turning the switch on deletes nothing yet; the zip is removed only when LoginActivity
        // starts again.
        assertTrue(zip.exists());
        launch(LoginActivity.class, null);

        assertFalse(zip.exists());
        assertTrue(prefs().getBoolean(StoragePaths.deleteZipKey, false));
    }

    @Test
    public void clearCacheEmptiesTheZipCache() throws IOException {
        MainNavigationActivity main = settings();
        File zip = zip();

        // Clearing asks for confirmation first, and the zip goes only after the positive button.
        main.findViewById(R.id.btnClearCache).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        assertFalse(zip.exists());
        assertEquals(main.getString(R.string.txtCleanedZips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAndThisYearAndLinksTheLogo() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        shadowOf(main).clickMenuItem(R.string.txtMenuAbout);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.txtAboutVersionInfo, "1.0"), text(main, R.id.txtAboutVersionInfo));
        assertEquals(main.getString(R.string.txtAboutCopyright, String.valueOf(Calendar.getInstance().get(Calendar.YEAR))),
                text(main, R.id.txtAboutCopyrightInfo));
        main.findViewById(R.id.bgImageView).performClick();
        // Clicking the logo fires an intent whose data is the publisher link.
        assertEquals("https://publisher.example", nextActivity().getDataString());
    }

    private MainNavigationActivity settings() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        shadowOf(main).clickMenuItem(R.string.txtMenuSettings);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Touches the spinner, as a user does to open it, and picks the language at position. */
    private static void choose(Spinner languages, int position) {
        long now = SystemClock.uptimeMillis();
        languages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        languages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        languages.setSelection(position);
        // Idling runs work queued by the selection, so the spinner's listener has shown its dialog
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen that MainNavigationActivity opens first with the extra. */
    private int firstScreen(String extra) {
        MainNavigationActivity main = launch(MainNavigationActivity.class,
                new Intent(app, MainNavigationActivity.class).putExtra(extra, 1));
        String title = ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString();
        // Only these three screens can be opened by an extra; any other title returns 0, which
        // fails the caller's assertion.
        for (int screen : new int[] {R.string.txtMenuDeviceManager, R.string.txtMenuInstalledGames, R.string.txtMenuRecentGames}) {
            if (main.getString(screen).equals(title)) {
                return screen;
            }
        }
        return 0;
    }

    /** A downloaded zip in the app's zip cache. */
    private static File zip() throws IOException {
        // The file name follows the package_version.zip form that the portal's download links use.
        File zip = Tools.getZipFile("com.example.skyracer", "com.example.skyracer_42.zip");
        // createNewFile gives false when the file already exists, so this asserts a fresh file the
        // test can watch disappear.
        assertTrue(zip.createNewFile());
        return zip;
    }
}
