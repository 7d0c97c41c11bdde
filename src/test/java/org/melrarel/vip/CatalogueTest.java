/*
 * Robolectric tests of the game lists in MainNavigationActivity and of GameInfoActivity. Each test
 * signs in through AppTest and opens a menu screen with openScreen, which returns the names it
 * lists. It then inspects rows, clicks buttons and checks the intent the app starts, read back
 * with nextActivity. install() puts packages into the shadow PackageManager, each with an APK file
 * holding a given text and a given signature, so the app's scan of installed games has something
 * to match against the catalogue. opened and tap turn a row click into the GameInfoActivity intent
 * and then a launched screen.
 */
package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.melrarel.vip.util.Tools;
import org.melrarel.vip.view.activities.GameInfoActivity;
import org.melrarel.vip.view.activities.InstallGameActivity;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CatalogueTest extends AppTest {

    @Test
    public void eachListShowsItsGamesUnderItsTitle() {
        // All games holds 8 entries; each list below is checked in the order the screen shows it.
        MainNavigationActivity main = signIn("alice", "wonderland");

        assertEquals(List.of("Sky Racer Classic", "Sky Racer", "Dragon Tales", "Puzzle Town", "Ninja Run", "Farm Days",
                "Space Miner", "Castle Siege"), openScreen(main, R.string.txtMenuAllGames));
        assertEquals(List.of("Sky Racer", "Dragon Tales", "Puzzle Town", "Ninja Run", "Farm Days"),
                openScreen(main, R.string.txtMenuRecentGames));
        assertEquals(List.of("Sky Racer Classic", "Sky Racer", "Space Miner", "Castle Siege"),
                openScreen(main, R.string.txtMenuEnglishGames));
        assertEquals(List.of("Dragon Tales"), openScreen(main, R.string.txtMenuChineseGames));
        assertEquals(List.of("Puzzle Town"), openScreen(main, R.string.txtMenuKoreanGames));
        assertEquals(List.of("Ninja Run"), openScreen(main, R.string.txtMenuJapaneseGames));
        // The foreign list has no games, so the empty view is shown instead of rows.
        assertEquals(List.of(), openScreen(main, R.string.txtMenuForeignGames));
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyViewGames).getVisibility());
    }

    @Test
    public void searchFiltersByNameOrPackageIgnoringCase() throws ReflectiveOperationException {
        MainNavigationActivity main = signIn("alice", "wonderland");
        openScreen(main, R.string.txtMenuAllGames);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search_view).getActionView();
        RecyclerView list = main.findViewById(R.id.recyclerViewGames);

        // The filtering half runs off the main thread: the rows shown stay as they are until it is published.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        filtering.invoke(((Filterable) list.getAdapter()).getFilter(), "NINJA");
        // Filtering alone leaves all 8 rows shown.
        assertEquals(8, list.getAdapter().getItemCount());

        // The query is set without submitting; the filtered rows are published later, hence the
        // waits.
        search.setQuery("NINJA", false);
        // An upper-case query still finds the game, so matching ignores case.
        await("the search", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Ninja Run"), names(list));
        // "example.farm" occurs only in the package name com.example.farmdays, so this match comes
        // from the package, not the display name.
        search.setQuery("example.farm", false);
        await("the search", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Farm Days"), names(list));
        // An empty query brings all 8 games back.
        search.setQuery("", false);
        await("the whole list", () -> list.getAdapter().getItemCount() == 8);
    }

    @Test
    public void currentCachedCatalogueIsShown() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        // Snapshot of the cache written at sign-in; opening the list must leave it exactly as it
        // was.
        String cached = Tools.readCachedGames();

        assertEquals(8, openScreen(main, R.string.txtMenuAllGames).size());
        assertEquals(cached, Tools.readCachedGames());
    }

    @Test
    public void cachedCatalogueWithAWrongDigestIsThrownAway() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        String catalogue = Tools.readCachedGames();
        // Writing "[]" replaces the catalogue but leaves the stored hash as it was, so the digest
        // no longer matches the cache.
        Tools.saveCachedGames("[]");

        // The app discards the mismatching cache and loads the catalogue again, so 8 games show
        // and both the cache and its stored hash are rewritten to the portal's copy.
        assertEquals(8, openScreen(main, R.string.txtMenuAllGames).size());
        assertEquals(catalogue, Tools.readCachedGames());
        assertEquals(Tools.hashString(catalogue), Tools.readStoredHash());
    }

    @Test
    public void installedGamesAreFoundWithTheirUpdateBadges() throws IOException {
        // Each install gives a package, its version code, the text of its APK file, its signature
        // and whether storage permission is granted.
        install("com.example.skyracer", 42, "APK com.example.skyracer_1.4.2_mod.apk", TRUSTED, false);
        install("com.example.puzzletown", 510, "APK com.example.puzzletown_5.1_mod.apk", TRUSTED, false);
        install("com.example.ninjarun", 300, "APK com.example.ninjarun_3.3.0_mod.apk", TRUSTED, false);
        // This APK's text does not have the "<package>_<version>_mod.apk" form of the others.
        install("com.example.farmdays", 10, "APK of another build", TRUSTED, false);
        // Signed with a signature other than TRUSTED; Dragon Tales is missing from the installed
        // list below.
        install("com.example.dragontales", 201, "APK com.example.dragontales_2.0.1_mod.apk", "0123abcd", false);
        MainNavigationActivity main = signIn("alice", "wonderland");

        // Sky Racer (101) shares its package with Sky Racer Classic (100), listed first: only the
        // first is kept, and without the badge.
        assertEquals(List.of("Sky Racer Classic", "Puzzle Town", "Ninja Run", "Farm Days"),
                openScreen(main, R.string.txtMenuInstalledGames));
        // Row badges are read in list order: Sky Racer Classic, Puzzle Town, Ninja Run, Farm Days.
        RecyclerView list = main.findViewById(R.id.recyclerViewGames);
        List<Boolean> badges = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // A visible updateCardView is the update badge.
            badges.add(row.findViewById(R.id.updateCardView).getVisibility() == View.VISIBLE);
            // The row menu icon is hidden on every row of the installed list.
            assertEquals(View.GONE, row.findViewById(R.id.menuImageView).getVisibility());
        }
        // Only Ninja Run and Farm Days carry the badge.
        assertEquals(List.of(false, false, true, true), badges);
    }

    @Test
    public void gameInfoOfAGameNotInstalledOffersInstall() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        openScreen(main, R.string.txtMenuAllGames);
        // Position 7 is the last entry of All games, Castle Siege.
        GameInfoActivity info = tap(main, 7);

        assertEquals("Castle Siege", text(info, R.id.textViewGameInfoName));
        assertEquals("com.example.castlesiege", text(info, R.id.textViewGameInfoPkgName));
        assertEquals("7.2", text(info, R.id.textViewGameInfoVerString));
        assertEquals("720", text(info, R.id.textViewGameInfoVerCode));
        assertEquals("Unlimited troops.", text(info, R.id.textViewGameInfoDesc));
        // The icon is set asynchronously, so wait until the ImageView has a drawable.
        await("the icon", () -> ((android.widget.ImageView) info.findViewById(R.id.gameIconImageView)).getDrawable());
        // Not installed: the main button reads Install and the uninstall, switch and permission
        // buttons are hidden.
        assertEquals(info.getString(R.string.txtBtnInstall), text(info, R.id.btnGameInfoInstall));
        assertEquals(View.GONE, info.findViewById(R.id.btnGameInfoUninstall).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.btnGameInfoSwitch).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.btnGameInfoOpenPerm).getVisibility());

        info.findViewById(R.id.btnGameInfoInstall).performClick();
        // Install opens the install wizard.
        assertEquals(InstallGameActivity.class.getName(), nextActivity().getComponent().getClassName());
        info.findViewById(R.id.gplayBtnImageView).performClick();
        // The store button opens a market: URI for the package.
        assertEquals("market://details?id=com.example.castlesiege", nextActivity().getDataString());
    }

    @Test
    public void gameInfoOfAnInstalledGameOpensItAndUninstallsIt() throws IOException {
        // Storage permission granted and the trusted signature, so the app lists Ninja Run as
        // installed.
        install("com.example.ninjarun", 300, "APK com.example.ninjarun_3.3.0_mod.apk", TRUSTED, true);
        // Registering an activity with a MAIN/LAUNCHER filter gives the package manager a launch
        // intent to return for the package.
        ComponentName launcher = new ComponentName("com.example.ninjarun", "com.example.ninjarun.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        MainNavigationActivity main = signIn("alice", "wonderland");
        openScreen(main, R.string.txtMenuInstalledGames);
        // Ninja Run is the only installed game, so it is at position 0.
        GameInfoActivity info = tap(main, 0);

        assertEquals(info.getString(R.string.txtBtnOpen), text(info, R.id.btnGameInfoInstall));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnGameInfoUninstall).getVisibility());
        assertEquals(info.getString(R.string.txtBtnUpdateAPK), text(info, R.id.btnGameInfoSwitch));
        // The storage permission warning stays hidden because the permission is granted.
        assertEquals(View.GONE, info.findViewById(R.id.textViewGamePermissions).getVisibility());

        info.findViewById(R.id.btnGameInfoInstall).performClick();
        // Open starts the registered launcher activity.
        assertEquals(launcher, nextActivity().getComponent());

        info.findViewById(R.id.btnGameInfoUninstall).performClick();
        Intent uninstall = nextActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.ninjarun", uninstall.getDataString());
        // Handing back RESULT_CANCELED for the uninstall request still sends the app back to the
        // main screen with isInstaller set to 1.
        shadowOf(info).receiveResult(uninstall, android.app.Activity.RESULT_CANCELED, null);
        Intent back = nextActivity();
        assertEquals(MainNavigationActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("isInstaller", 0));
    }

    @Test
    public void installedGameWithoutStoragePermissionOrLauncher() throws IOException {
        // Storage permission not granted, and no launcher activity is registered for the package.
        install("com.example.skyracer", 42, "APK com.example.skyracer_1.4.2_mod.apk", TRUSTED, false);
        MainNavigationActivity main = signIn("alice", "wonderland");
        openScreen(main, R.string.txtMenuInstalledGames);
        openScreen(main, R.string.txtMenuAllGames);
        // Position 1 of All games is Sky Racer (101).
        GameInfoActivity info = tap(main, 1);

        // For this game the button offers switching the APK, and the permission warning is shown.
        assertEquals(info.getString(R.string.txtBtnSwitchAPK), text(info, R.id.btnGameInfoSwitch));
        assertEquals(View.VISIBLE, info.findViewById(R.id.textViewGamePermissions).getVisibility());
        info.findViewById(R.id.btnGameInfoOpenPerm).performClick();
        Intent settings = nextActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.skyracer", settings.getDataString());

        // Opening without the permission first asks in a dialog; confirming tries to launch, and
        // with no launcher the error toast is shown.
        info.findViewById(R.id.btnGameInfoInstall).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(info.getString(R.string.txtGameInfoPermissionsDlg), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(info.getString(R.string.txtErrorLaunchGame), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gameInfoThatCannotBeReadOpensEmpty() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        openScreen(main, R.string.txtMenuAllGames);
        // Every extra of the intent the app built is replaced with "{", which is not valid JSON.
        Intent intent = opened(main, 0);
        for (String key : intent.getExtras().keySet()) {
            intent.putExtra(key, "{");
        }

        GameInfoActivity info = launch(GameInfoActivity.class, intent);
        // The screen still opens, leaving the name empty.
        assertEquals("", text(info, R.id.textViewGameInfoName));
    }

    /** Taps the game listed at position and opens the screen the app opens for it. */
    private GameInfoActivity tap(MainNavigationActivity main, int position) {
        return launch(GameInfoActivity.class, opened(main, position));
    }

    /** Taps the game listed at position and gives the intent the app starts its game info with. */
    private Intent opened(MainNavigationActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recyclerViewGames);
        // The names are discarded; the call comes before findViewHolderForAdapterPosition, which
        // gives null for rows not laid out.
        names(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = nextActivity();
        assertEquals(GameInfoActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Installs a package as the device would hold it, its APK file holding apkText. */
    private void install(String packageName, long versionCode, String apkText, String signature, boolean storage)
            throws IOException {
        // The APK file lives in the cache dir as <package>.apk, and sourceDir points to it, so the
        // app reads apkText as the package's APK.
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(apkText.getBytes(StandardCharsets.UTF_8));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every package gets the same versionName; only the version code differs between them.
        info.versionName = "installed";
        info.setLongVersionCode(versionCode);
        // The signature is built from the hex string given.
        info.signatures = new Signature[] {new Signature(signature)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        // Only with storage set is WRITE_EXTERNAL_STORAGE listed as requested and flagged granted.
        if (storage) {
            info.requestedPermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The signature of the packages the app trusts (Tools.scanInstalledSignedApps). */
    private static final String TRUSTED = "308203c7308202afa00302010202043247df02300d06092a864886f70d01010b0500308193310b3009060355040613024d59"
            + "311d301b0603550408131453656c616e676f7220446172756c20456873616e311230100603550407130943796265726a6179"
            + "61311b3019060355040a1312536167657220546563686e6f6c6f6769657331193017060355040b1310416e64726f69642052"
            + "657075626c69633119301706035504031310416e64726f69642052657075626c6963301e170d313730383234313531393032"
            + "5a170d3432303831383135313930325a308193310b3009060355040613024d59311d301b0603550408131453656c616e676f"
            + "7220446172756c20456873616e311230100603550407130943796265726a617961311b3019060355040a1312536167657220"
            + "546563686e6f6c6f6769657331193017060355040b1310416e64726f69642052657075626c69633119301706035504031310"
            + "416e64726f69642052657075626c696330820122300d06092a864886f70d01010105000382010f003082010a02820101009f"
            + "2b25bb71fb8c2e225cf9bee2a54b5aa83330c96649377b56bf0c6c787b79dc9093c651fc2dc160bf64bad3125f1b453f5a7a"
            + "393dee52354297638e90a360b74344bbeed6bf244d66d22fd3ef23052ca26874293cc0468c94a378d9f888f54072208ed54a"
            + "25c8bb6ab33c21e8174a663a2907f2bde7b5b91e72bea0c58d0a3eb25884fa2b3efe68445da7a51271254f6a2ecea33eaa73"
            + "f7a14546c82622a67239f1ea1f63686d5fc6b85ea17e272eb5318fed930fe87f0347ea75aadb16f88ee9b261506d67dd7029"
            + "36b66dab879e6f68bab880997acc4e3dd26bac4e730591635015376da7da343ad0430f02295958c7692f9667df0fde2e29bd"
            + "46dd603bf30203010001a321301f301d0603551d0e041604144c562b5f70c2b723491007e9ea1827c390c6eaa7300d06092a"
            + "864886f70d01010b050003820101008af68225170d488798cee9fddeb897ac4a5d75533ac1710182027595f05f1f7b7a4182"
            + "5dbbb54e9da02e1960653e27222e05a7d1454141cc75b3dd93f9794898defd16f51213297a4e797f19b8d4082cda1375a40c"
            + "3be654cb338b128719a1d065646fb54361c792bb660e8785b4cb503cfdae539328ee5dab308fe203b95ed58bebf1e1b6aa39"
            + "df85aba0dbb3f675c3c08872ec1aee99d63bce29f5eff08421eb0c62f580cf6a742c915e48bfbd243616c175639e3338cb2c"
            + "f804ebdf04919d8686f7bbbbc6d4fe7bd13f87c0376209f10d68fe12e4399ac821fdb6ce1698882b2b94db82aa05ddd6df0e"
            + "c0e300484eb7723e22a36ce361b02329f69b7946a2";

}
