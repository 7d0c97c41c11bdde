/*
 * Shows one game's details, received as JSON in the starting intent and parsed into a GameInfo,
 * and offers actions that depend on whether the game is on the device. onCreate parses the data.
 * Then findViews picks which buttons show, populateViews fills the text and icon, and
 * setupListeners attaches handlers, all reading appInfo. Install and switch serialize appInfo
 * again and pass it to InstallGameActivity; uninstall starts the system uninstaller with request
 * code 2002, answered in onActivityResult. Opening the screen and uninstalling each log a Firebase
 * event when user data is present, and onResume refreshes the permission views.
 */
package org.melrarel.vip.view.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import org.melrarel.vip.R;
import org.melrarel.vip.c.GameInfo;
import org.melrarel.vip.util.Tools;

/**
 * Activity displaying information about a game, whether it is installed on this device or not
 *
 */
public class GameInfoActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent's JSON; it stays null if parsing throws, which onResume
     * checks for.
     */
    private GameInfo appInfo;

    private ImageView backButton;
    private ImageView gplayButton;
    private ImageView iconImageView;
    private Button installButton;
    private Button uninstallButton;
    private Button switchButton;
    private Button openPermButton;
    private FirebaseAnalytics analytics;

    private TextView nameView;
    private TextView pkgNameView;
    private TextView versionStringView;
    private TextView versionCodeView;
    private TextView permissionsView;
    private TextView descriptionView;

    /**
     * Besides looking up views, decides which buttons show for the installed and not installed
     * cases, so it must run after appInfo is parsed.
     */
    private void findViews() {
        backButton = findViewById(R.id.backBtnImageView);
        iconImageView = findViewById(R.id.gameIconImageView);
        gplayButton = findViewById(R.id.gplayBtnImageView);
        installButton = findViewById(R.id.btnGameInfoInstall);
        uninstallButton = findViewById(R.id.btnGameInfoUninstall);
        switchButton = findViewById(R.id.btnGameInfoSwitch);
        openPermButton = findViewById(R.id.btnGameInfoOpenPerm);

        nameView = findViewById(R.id.textViewGameInfoName);
        pkgNameView = findViewById(R.id.textViewGameInfoPkgName);
        versionStringView = findViewById(R.id.textViewGameInfoVerString);
        versionCodeView = findViewById(R.id.textViewGameInfoVerCode);
        permissionsView = findViewById(R.id.textViewGamePermissions);
        descriptionView = findViewById(R.id.textViewGameInfoDesc);

        // choose buttons to be displayed and what to display on their text view
        // according to if the app is installed or not
        if (appInfo.gameInstalled) {
            installButton.setText(getString(R.string.txtBtnOpen));
            uninstallButton.setVisibility(View.VISIBLE);

            switchButton.setVisibility(View.GONE);
            // With two or more mods in the manifest the switch button appears; with none, one, or
            // no manifest data it stays hidden.
            if ((appInfo.manifestData != null) && (appInfo.manifestData.mods.size() > 1)) {
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setText(getString(R.string.txtBtnSwitchAPK));
            }
            // Checked after the mods test, so when both apply the button ends up showing the
            // update text.
            if (appInfo.updateNeeded) {
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setText(getString(R.string.txtBtnUpdateAPK));
            }

            // The permission text and its settings button appear together, and only while the game
            // lacks write storage permission.
            if (!Tools.hasWriteStoragePermission(appInfo.packageName)) {
                permissionsView.setVisibility(View.VISIBLE);
                openPermButton.setVisibility(View.VISIBLE);
            }
            else {
                permissionsView.setVisibility(View.GONE);
                openPermButton.setVisibility(View.GONE);
            }
        }
        else {
            // For a game not on the device only the install button remains, so uninstall, switch
            // and permission views are hidden.
            uninstallButton.setVisibility(View.GONE);
            openPermButton.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);

            installButton.setText(getString(R.string.txtBtnInstall));
            permissionsView.setVisibility(View.GONE);
        }
    }

    @SuppressLint("InvalidAnalyticsName")
    private void setupListeners() {
        backButton.setOnClickListener(view -> {finish();});

        gplayButton.setOnClickListener(view -> {
            // Opens the store app's listing for this package first; if no activity can handle that
            // scheme, the catch opens the same listing as a web page.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appInfo.packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appInfo.packageName)));
            }
        });

        // set different listeners for installButton for the installed and not installed cases
        if (!appInfo.gameInstalled) {
            // Not installed: the button passes the game data on to InstallGameActivity.
            installButton.setOnClickListener(view -> {
                String gameInfo;
                try {
                    // Serializes the current appInfo so the next activity receives the same fields
                    // this screen was given.
                    gameInfo = new Gson().toJson(appInfo);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                    return;
                }

                // Builds the intent extra key one character at a time from this fixed array,
                // combining each entry with its index through XOR, additions and an 8-bit
                // rotation. onCreate and the switch listener repeat the same array and arithmetic,
                // so all three copies must stay identical or the receiving side will not find the
                // extra.
                int[] code = {65, 196, 195, 199, 71, 135, 216, 131, 208};
                String extra = "";
                for (int i = 0; i < 9; i++) {
                    int value = (((code[i] - 1 ^ 0xff ^ i) - 181 ^ i) + 28 ^ 0xff) - i ^ i;
                    extra = extra + (char) (((value & 0xff) >> 6 | value << 2) & 0xff & 0xff);
                }

                Intent installAppIntent = new Intent(this, InstallGameActivity.class);
                installAppIntent.putExtra(extra, gameInfo);
                startActivity(installAppIntent);
            });
        }
        else {
            // Installed: the button launches the game, showing a confirmation dialog first when
            // storage permission is missing.
            installButton.setOnClickListener(view -> {
                // without the permission, the user is shown a dialog before the game is launched
                if (!Tools.hasWriteStoragePermission(appInfo.packageName)) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.content(getResources().getString(R.string.txtGameInfoPermissionsDlg)).cancelable(false)
                        .positiveText(getResources().getString(R.string.txtOk)).negativeText(getResources().getString(R.string.txtCancel))
                        .onNegative((dialog, which) -> {})
                        .onPositive((dialog, which) -> {
                            // getLaunchIntentForPackage returns null when the package has no
                            // launchable activity, and in that case a toast reports the failure
                            // instead.
                            Intent intent = getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                            if (intent != null) {
                                // NEW_TASK lets the game run in its own task instead of this
                                // app's.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            else {
                                Toast.makeText(this, getString(R.string.txtErrorLaunchGame), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .build().show();
                }
                else {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(appInfo.packageName);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, getString(R.string.txtErrorLaunchGame), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        uninstallButton.setOnClickListener(view -> {
            Uri packageUri = Uri.parse("package:" + appInfo.packageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
            // Request code 2002 is the value onActivityResult matches to handle the uninstall
            // outcome.
            startActivityForResult(uninstallIntent, 2002);

            // Builds an analytics parameter key with 16-bit arithmetic from a fixed array;
            // onCreate repeats this loop, so both events share the key.
            int[] code = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
            String param1 = "";
            for (int i = 0; i < 7; i++) {
                int value = (code[i] ^ 0xfb8) - 56226;
                param1 = param1 + (char) ((((((value & 0xffff) >> 14 | value << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859
                        ^ 0x31f0) + 1 ^ i) + 63968 & 0xffff);
            }
            String param2 = "";
            // Builds the second parameter key with 8-bit arithmetic, the same way onCreate does.
            code = new int[] {211, 155, 24, 23, 158, 28, 159, 16, 91, 147, 153, 146};
            for (int i = 0; i < 12; i++) {
                int value = (code[i] ^ i ^ 0x9f ^ 0xff) + 157 ^ 0xb5;
                param2 = param2 + (char) ((((((value & 0xff) >> 6 | value << 2) & 0xff) + 191 ^ 0xff) + 230 ^ 0xff)
                        & 0xff);
            }
            String eventName = "";
            // Builds the event name from its own array, which differs from the one onCreate uses,
            // so the two events are told apart.
            code = new int[] {79, 156, 165, 162, 71, 92, 169, 162, 181, 146, 71, 168, 143, 158, 145, 168, 63};
            for (int i = 0; i < 17; i++) {
                int value = ((code[i] - i ^ i) + i - 249 ^ 0xff ^ 0xa3) - 100;
                eventName = eventName + (char) ((((value << 7 | (value & 0xff) >> 1) & 0xff) - 222 ^ i) & 0xff);
            }
            // Logged as soon as the uninstall screen is requested, before any result comes back,
            // and only when user data is present.
            if (Tools.getUserData() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(param1, Tools.getUserData().userId);
                bundle.putString(param2, appInfo.packageName);
                analytics.logEvent(eventName, bundle);
            }
        });

        // Shown both for switching mods and for updating; either way the same serialized data goes
        // to InstallGameActivity under the shared key.
        switchButton.setOnClickListener(view -> {
            String gameInfo;
            try {
                gameInfo = new Gson().toJson(appInfo);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return;
            }

            int[] code = {65, 196, 195, 199, 71, 135, 216, 131, 208};
            String extra = "";
            for (int i = 0; i < 9; i++) {
                int value = (((code[i] - 1 ^ 0xff ^ i) - 181 ^ i) + 28 ^ 0xff) - i ^ i;
                extra = extra + (char) (((value & 0xff) >> 6 | value << 2) & 0xff & 0xff);
            }

            Intent installAppIntent = new Intent(this, InstallGameActivity.class);
            installAppIntent.putExtra(extra, gameInfo);
            startActivity(installAppIntent);
        });

        openPermButton.setOnClickListener(view -> {
            Uri packageUri = Uri.parse("package:" + appInfo.packageName);
            // Opens the system details page for the game, where its permissions can be changed;
            // onResume refreshes the permission views on return.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }

    private void populateViews() {
        nameView.setText(appInfo.name);
        pkgNameView.setText(appInfo.packageName);
        versionStringView.setText(appInfo.versionString);
        versionCodeView.setText(appInfo.versionCode);
        descriptionView.setText(appInfo.hackDetails);
        Tools.loadImage(getApplicationContext(), iconImageView, appInfo.iconLink);
    }

    private void updatePermissionViews() {
        // runOnUiThread runs the block at once when already on the main thread, as from onResume,
        // and posts it otherwise.
        runOnUiThread(() -> {
            if (!Tools.hasWriteStoragePermission(appInfo.packageName)) {
                openPermButton.setVisibility(View.VISIBLE);
                permissionsView.setVisibility(View.VISIBLE);
            }
            else {
                openPermButton.setVisibility(View.GONE);
                permissionsView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the uninstall request code is handled; other results get just the superclass call
        // above.
        if (requestCode == 2002) {
            // A canceled result sends the user to MainNavigationActivity with isInstaller set to
            // 1; any other result code shows the uninstall-failed dialog.
            if (resultCode == RESULT_CANCELED) {
                // send user back to the main activity
                Intent intent = new Intent(this, MainNavigationActivity.class);
                intent.putExtra("isInstaller", 1);
                // CLEAR_TASK together with NEW_TASK removes the existing task, so back does not
                // return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.content(getResources().getString(R.string.txtUninstallFailed)).cancelable(false)
                    .positiveText(getResources().getString(R.string.txtOk));
                builder.build().show();
            }
        }
    }

    @SuppressLint("InvalidAnalyticsName")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_info);
        // Created before setupListeners, so the uninstall handler always has an instance.
        analytics = FirebaseAnalytics.getInstance(this);

        if (Tools.getUserData() == null) {
            // Execution continues after logout, which is why the analytics block below checks
            // getUserData again.
            Tools.logout();
        }

        // parse the serialized app data
        int[] code = {65, 196, 195, 199, 71, 135, 216, 131, 208};
        // Rebuilds the extra key with the same array and arithmetic the install and switch
        // listeners use, so this lookup matches the key they write.
        String extra = "";
        for (int i = 0; i < 9; i++) {
            int value = (((code[i] - 1 ^ 0xff ^ i) - 181 ^ i) + 28 ^ 0xff) - i ^ i;
            extra = extra + (char) (((value & 0xff) >> 6 | value << 2) & 0xff & 0xff);
        }
        String gameInfo = getIntent().getStringExtra(extra);
        try {
            // On malformed JSON the catch returns before any view is found or filled, leaving
            // appInfo null and the layout unpopulated.
            appInfo = new Gson().fromJson(gameInfo, new TypeToken<GameInfo>() {}.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }

        // Order matters: populateViews and setupListeners use the view fields that findViews
        // assigns.
        findViews();
        populateViews();
        setupListeners();

        /********** FIREBASE **********/
        /**********  REPORT  **********/
        String param1 = "";
        // Builds the same key as the uninstall event's first parameter.
        code = new int[]{34527, 18140, 1747, 34524, 1750, 50901, 18128};
        for (int i = 0; i < 7; i++) {
            int value = (code[i] ^ 0xfb8) - 56226;
            param1 = param1 + (char) ((((((value & 0xffff) >> 14 | value << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859
                    ^ 0x31f0) + 1 ^ i) + 63968 & 0xffff);
        }
        String param3 = "";
        // Builds the third key, whose bytes go through bit rotations plus index-based adjustments.
        code = new int[]{23, 191, 1, 138, 202, 48, 27, 229, 165, 103, 31};
        for (int i = 0; i < 11; i++) {
            int first = code[i] ^ i;
            int second = (((first & 0xff) >> 1 | first << 7) & 0xff) - i - 1;
            int third = ((second << 7 | (second & 0xff) >> 1) & 0xff ^ 0xff) - 1 + i + 218;
            param3 = param3 + (char) ((third << 5 | (third & 0xff) >> 3) & 0xff & 0xff);
        }
        String param2 = "";
        code = new int[]{211, 155, 24, 23, 158, 28, 159, 16, 91, 147, 153, 146};
        for (int i = 0; i < 12; i++) {
            int value = (code[i] ^ i ^ 0x9f ^ 0xff) + 157 ^ 0xb5;
            param2 = param2 + (char) ((((((value & 0xff) >> 6 | value << 2) & 0xff) + 191 ^ 0xff) + 230 ^ 0xff)
                    & 0xff);
        }
        String eventName = "";
        // Builds the event name from a 23-entry array, one character per entry, different from the
        // uninstall event's.
        code = new int[]{119, 10, 203, 183, 56, 116, 78, 241, 206, 204, 203, 142, 140, 78, 114, 255, 127, 14, 201,
                142, 255, 12, 203};
        for (int i = 0; i < 23; i++) {
            int first = (code[i] - 1 ^ 0x29) - 71;
            int second = (((((first & 0xff) >> 5 | first << 3) & 0xff) + i ^ 0xd8) + 1 ^ 0xff) + i;
            eventName = eventName + (char) (((second & 0xff) >> 1 | second << 7) & 0xff & 0xff);
        }
        // Logs the user id, resource id and package name under the three keys, only when user data
        // exists.
        if (Tools.getUserData() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(param1, Tools.getUserData().userId);
            bundle.putInt(param3, appInfo.resourceId);
            bundle.putString(param2, appInfo.packageName);
            analytics.logEvent(eventName, bundle);
        }
        /********** FIREBASE **********/
        /********** REPORT END **********/
    }

    /**
     * Adds nothing beyond the superclass call, as does onPause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the permission views on return, for example from the settings page. It does
        // this only for a game that onCreate could read and that is still installed.
        if (appInfo != null && Tools.isPackageInstalled(appInfo.packageName)) {
            updatePermissionViews();
        }
    }

}
