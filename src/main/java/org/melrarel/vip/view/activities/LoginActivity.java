/*
 * Logs a user in after making sure the overlay and storage-write permissions are in place.
 * onCreate checks both permissions, asks for any that are missing, and skips straight to
 * MainNavigationActivity when a user is already loaded. Otherwise it fills the form from saved
 * credentials and may auto-submit. The login click is debounced, rechecks the permission flags and
 * empty fields, then shows a shared loading dialog. attemptLogin sends the encoded credentials
 * through AuthService. Its callbacks close that dialog and either save the session and open the
 * main screen, or report an update requirement, message or error.
 */
package org.melrarel.vip.view.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

import org.melrarel.vip.R;
import org.melrarel.vip.b.ExpansionCallback;
import org.melrarel.vip.service.AuthService;
import org.melrarel.vip.util.Tools;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText usernameEdit, passwordEdit;
    private Button loginButton;
    private MaterialDialog loadingDialog;
    /**
     * Time of the last accepted login click, from SystemClock.elapsedRealtime, in milliseconds.
     */
    private long lastClickTime = 0;
    /**
     * Set by the first back press and cleared by a timer 2000 ms later; a second press while it is
     * set closes the app.
     */
    private boolean backPressedOnce = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * These flags are set in onCreate and by the storage permission callback. onClick refuses to
     * log in while either is false.
     */
    private boolean overlayPermission = false;
    private boolean writeExternalPermission = false;

    /**
     * The reference is dropped only when the dialog was showing; a hidden dialog is kept and later
     * reused by showLoading.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    private void bindViews() {
        usernameEdit = findViewById(R.id.edUsername);
        passwordEdit = findViewById(R.id.edPassword);
        loginButton = findViewById(R.id.button_LogIn);
    }

    /**
     * Creates the non-cancelable dialog once and reshows the same instance afterwards, so repeated
     * calls never stack two loading dialogs.
     */
    private void showLoading(Context context) {
        if (loadingDialog == null) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.customView(R.layout.loading_dialog, true);
            builder.cancelable(false);
            loadingDialog = builder.show();
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Blocking dialog whose only button opens the update page in a viewer, then finishes this
     * activity and every activity below it in the task.
     */
    private void showUpdateRequired() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(LoginActivity.this);
        dialog.content(getResources().getString(R.string.txtAppUpdateRequired));
        dialog.cancelable(false);
        dialog.icon(getResources().getDrawable(R.drawable.ic_warning_black_24dp));
        dialog.positiveText(getResources().getString(R.string.txtOk));
        dialog.onPositive((dialog1, which) -> {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://updates.example/downloads/app.382/"));
            startActivity(i);
            finish();
            finishAffinity();
        });
        dialog.build().show();
    }

    /**
     * Asks Google Play services to install or update the security provider. The two Play services
     * exceptions are printed and the login screen continues.
     */
    public void installSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
    }

    /**
     * The request goes out with each trimmed field passed through Tools.encodeCredential. Each
     * callback checks isFinishing so it does not touch the UI of an activity that is closing.
     */
    public void attemptLogin() {
        AuthService authService = new AuthService();

        String username = Tools.encodeCredential(usernameEdit.getText().toString().trim());
        String password = Tools.encodeCredential(passwordEdit.getText().toString().trim());

        authService.login(username, password, new ExpansionCallback() {
            @Override
            public void onSuccess(String userData, String games, String jsonHash) {
                if (!isFinishing()) {
                    // The fields are read again here so that the saved credentials are the plain
                    // trimmed text, not the encoded form. onCreate later puts them back into the
                    // fields.
                    String username = usernameEdit.getText().toString().trim();
                    String password = passwordEdit.getText().toString().trim();

                    Tools.saveCredentials(username, password);
                    Tools.loadUserData(userData);
                    Tools.saveUserSession();

                    if (Tools.getUserData() != null) {
                        Bundle bundle = new Bundle();

                        bundle.putInt("login_id", Tools.getUserData().userId);
                        bundle.putString("login_user", Tools.getUserData().userName);
                        bundle.putString("login_device", Tools.getUserData().deviceId);

                        mFirebaseAnalytics.logEvent("login", bundle);
                    }

                    // The game list and its hash are cached only as a pair; if either is null,
                    // neither is saved.
                    if (games != null && jsonHash != null) {
                        Tools.saveCachedGames(games);
                        Tools.saveStoredHash(jsonHash);
                    }
                    dismissLoading();

                    Intent intent = new Intent(LoginActivity.this, MainNavigationActivity.class);
                    // NEW_TASK together with CLEAR_TASK starts the main screen as the only
                    // activity in a fresh task, so back cannot return to this login screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            // Here the onStart callback means the server requires an app update, so the loading
            // dialog gives way to the blocking update dialog.
            @Override
            public void onStart() {
                if (!isFinishing()) {
                    dismissLoading();
                    showUpdateRequired();
                }
            }

            @Override
            public void onFile(String fileMessage) {

            }

            @Override
            public void onMessage(String message) {
                if (!isFinishing()) {
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                    dismissLoading();
                }
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (!isFinishing()) {
                    dismissLoading();
                    Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * An empty grantResults array, as happens when the request is interrupted, counts as a denial.
     * On denial the only choice is to close the app. On grant the flag is set and temporary
     * directories are cleaned, as onCreate does when the permission is already held.
     */
    public void onStoragePermissionResult(int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(LoginActivity.this);
            dialog.content(getResources().getString(R.string.txtWritePermissionNeeded));
            dialog.cancelable(false);
            dialog.positiveText(getResources().getString(R.string.txtOk));
            dialog.onPositive((dialog1, which) -> finishAffinity());
            dialog.build().show();
        } else {
            writeExternalPermission = true;
            Tools.cleanupTempDirs();
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            finishAffinity();
            return;
        }

        this.backPressedOnce = true;
        Toast.makeText(this, getResources().getString(R.string.txtPressBackExit), Toast.LENGTH_SHORT).show();

        // The no-argument Handler posts to the main thread's looper, so the flag is reset there
        // after 2000 ms.
        new Handler().postDelayed(() -> backPressedOnce = false, 2000);
    }

    @Override
    public void onClick(View view) {
        if (view == loginButton) {
            // Clicks less than 1000 ms after the last accepted one are ignored. For example, a
            // click at 5400 ms after one at 5000 ms returns at once. elapsedRealtime is used
            // because it is not changed by wall-clock adjustments.
            long currentTime = SystemClock.elapsedRealtime();
            int MIN_CLICK_INTERVAL = 1000;

            if ((currentTime - lastClickTime) < MIN_CLICK_INTERVAL) {
                return;
            }

            lastClickTime = SystemClock.elapsedRealtime();

            // Overlay permission is checked before storage. Whichever is missing shows a dialog
            // that only closes the app.
            if (!overlayPermission) {
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(LoginActivity.this);
                dialog.content(getResources().getString(R.string.txtOverlayNeeded));
                dialog.cancelable(false);
                dialog.positiveText(getResources().getString(R.string.txtOk));
                dialog.onPositive((dialog1, which) -> {
                    finishAffinity();
                });
                dialog.build().show();
                return;
            } else if (!writeExternalPermission) {
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(LoginActivity.this);
                dialog.content(getResources().getString(R.string.txtWritePermissionNeeded));
                dialog.cancelable(false);
                dialog.positiveText(getResources().getString(R.string.txtOk));
                dialog.onPositive((dialog1, which) -> {
                    finishAffinity();
                });
                dialog.build().show();
                return;
            }

            // Fields that are empty after trimming get an info dialog with no follow-up action;
            // the login proceeds only when both are non-empty.
            if (usernameEdit.getText().toString().trim().length() == 0 || passwordEdit.getText().toString().trim().length() == 0) {
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(LoginActivity.this);
                dialog.content(getResources().getString(R.string.txtInfoUserPassLength));
                dialog.cancelable(false);
                dialog.positiveText(getResources().getString(R.string.txtOk));
                dialog.build().show();
                return;
            } else {
                showLoading(LoginActivity.this);

                attemptLogin();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setUserProperty("app_lang", Locale.getDefault().getDisplayLanguage());

        overlayPermission = false;
        writeExternalPermission = false;

        // Runtime permission checks apply from API 23 (M) on. Below that, both permissions are
        // treated as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                writeExternalPermission = false;
                // Request code 2000 is the value onRequestPermissionsResult matches to route the
                // answer to onStoragePermissionResult.
                ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2000);
            } else {
                writeExternalPermission = true;
                Tools.cleanupTempDirs();
            }

            if (!Settings.canDrawOverlays(LoginActivity.this)) {
                overlayPermission = false;
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(LoginActivity.this);
                dialog.content(getResources().getString(R.string.txtOverlayNeeded));
                dialog.cancelable(false);
                dialog.positiveText(getResources().getString(R.string.txtOk));
                dialog.onPositive((dialog1, which) -> {
                    // Opens the system overlay settings page for this package and closes the app,
                    // so the user has to relaunch it after granting.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    finish();
                    finishAffinity();
                });
                dialog.build().show();
            } else {
                overlayPermission = true;
            }
        } else {
            overlayPermission = true;
            writeExternalPermission = true;
            Tools.cleanupTempDirs();
        }

        // Skips the login form when a user is already loaded in Tools and both permissions are
        // held at this point.
        if (Tools.userLoaded && Tools.getUserData() != null && overlayPermission && writeExternalPermission) {
            Intent intent = new Intent(this, MainNavigationActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        bindViews();
        installSecurityProvider();

        loginButton.setOnClickListener(this);

        // Saved credentials are used only as an exact pair. Auto-submit happens only when both
        // permissions were already held here; a storage grant that arrives later through the
        // callback does not trigger it.
        String[] credentials = Tools.getSavedCredentials();
        if (credentials != null && credentials.length == 2) {
            usernameEdit.setText(credentials[0]);
            passwordEdit.setText(credentials[1]);

            if (overlayPermission && writeExternalPermission) {
                loginButton.callOnClick();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog before the activity is destroyed keeps its window from outliving the
        // activity.
        dismissLoading();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2000) {
            onStoragePermissionResult(grantResults);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
