/*
 * Hosts the signed-in member's screens as fragments in contentLayout under the toolbar. onCreate
 * sends a visitor with no account data back through logout, and otherwise prepares notifications
 * and the background service. onPostCreate picks the first screen from the launch extras. Each
 * menu entry uses its string resource as both its item id and its title, so showScreen receives
 * that same id from either path and turns it into a fragment with its arguments.
 */
package org.melrarel.vip.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.melrarel.vip.R;
import org.melrarel.vip.fragments.AboutFragment;
import org.melrarel.vip.fragments.DevicesFragment;
import org.melrarel.vip.fragments.GameListFragment;
import org.melrarel.vip.fragments.HomePageFragment;
import org.melrarel.vip.fragments.ProfileFragment;
import org.melrarel.vip.fragments.SettingsFragment;
import org.melrarel.vip.util.Tools;

/**
 * The signed-in member's screens, under the toolbar and chosen from its menu. The extras
 * isDevices, isInstaller and isUpdate (1) open the devices, installed games or recent games first.
 */
public class MainNavigationActivity extends AppCompatActivity {

    /** The menu, in its order; each entry is named by its string. */
    private static final int[] SCREENS = {R.string.txtMenuHome, R.string.txtMenuAllGames,
            R.string.txtMenuRecentGames, R.string.txtMenuEnglishGames, R.string.txtMenuChineseGames,
            R.string.txtMenuKoreanGames, R.string.txtMenuJapaneseGames, R.string.txtMenuForeignGames,
            R.string.txtMenuInstalledGames, R.string.txtMenuDeviceManager, R.string.txtMenuProfile,
            R.string.txtMenuSettings, R.string.txtMenuAbout};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_navigation);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Without account data there is nothing to show, so the session is cleared and the
        // activity closes; the return keeps the notification setup and the service from starting
        // for a signed-out user.
        if (Tools.getUserData() == null) {
            Tools.logout();
            finish();
            return;
        }
        // The channels are created first because, on Android 8 and later, a notification posted to
        // a channel that does not exist is not shown.
        Tools.createNotificationChannels();
        Tools.startBackgroundService();
    }

    /**
     * Shows the first screen once the activity's own title has gone to the toolbar, so that the
     * title the screen sets stays.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After a recreation the fragment manager restores the current screen, so a saved state
        // skips this step to avoid replacing it; the account check matches onCreate, which may
        // already be finishing. The extras are tested in order, so isDevices wins over
        // isInstaller, and isInstaller over isUpdate.
        if (savedInstanceState == null && Tools.getUserData() != null) {
            Intent intent = getIntent();
            if (intent.getIntExtra("isDevices", 0) == 1) {
                showScreen(R.string.txtMenuDeviceManager);
            } else if (intent.getIntExtra("isInstaller", 0) == 1) {
                showScreen(R.string.txtMenuInstalledGames);
            } else if (intent.getIntExtra("isUpdate", 0) == 1) {
                showScreen(R.string.txtMenuRecentGames);
            } else {
                showScreen(R.string.txtMenuHome);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int screen : SCREENS) {
            // The string id serves as the item id that onOptionsItemSelected hands to showScreen.
            menu.add(Menu.NONE, screen, Menu.NONE, screen);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids outside SCREENS make showScreen return false and go to the default handling.
        return showScreen(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the screen that the string names; false when no screen has that name.
     */
    private boolean showScreen(int screen) {
        // The game list is the default fragment; the entries that only set arguments keep it. The
        // other screens get an empty bundle.
        Fragment fragment = new GameListFragment();
        Bundle arguments = new Bundle();
        switch (screen) {
            case R.string.txtMenuHome: fragment = new HomePageFragment(); break;
            case R.string.txtMenuAllGames: arguments.putInt("category", 0); break;
            // Recent games use category 1000. The category numbers do not follow the menu order:
            // Foreign is 6 and Japanese is 7.
            case R.string.txtMenuRecentGames: arguments.putInt("category", 1000); break;
            case R.string.txtMenuEnglishGames: arguments.putInt("category", 3); break;
            case R.string.txtMenuChineseGames: arguments.putInt("category", 4); break;
            case R.string.txtMenuKoreanGames: arguments.putInt("category", 5); break;
            case R.string.txtMenuForeignGames: arguments.putInt("category", 6); break;
            case R.string.txtMenuJapaneseGames: arguments.putInt("category", 7); break;
            case R.string.txtMenuInstalledGames: arguments.putBoolean("myGames", true); break;
            case R.string.txtMenuDeviceManager: fragment = new DevicesFragment(); break;
            case R.string.txtMenuProfile: fragment = new ProfileFragment(); break;
            case R.string.txtMenuSettings: fragment = new SettingsFragment(); break;
            case R.string.txtMenuAbout: fragment = new AboutFragment(); break;
            default: return false;
        }
        fragment.setArguments(arguments);
        // replace drops the previous screen. The commit runs asynchronously, after this method
        // returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, fragment).commit();
        return true;
    }
}
