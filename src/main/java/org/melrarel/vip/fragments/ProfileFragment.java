package org.melrarel.vip.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.afollestad.materialdialogs.MaterialDialog;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.melrarel.vip.R;
import org.melrarel.vip.b.ExpansionCallback;
import org.melrarel.vip.service.AuthService;
import org.melrarel.vip.util.Tools;
import org.json.JSONObject;

/**
 * Shows the cached user's profile and, each time the view is created, logs in again with the
 * stored payload to refresh the account.
 */
public class ProfileFragment extends Fragment {
    private FirebaseAnalytics analytics;
    
    private MaterialDialog loadingDialog;
    private View rootView;
    /**
     * Reads only from Tools.getUserData() and rootView, so it must run after rootView is inflated.
     */
    private void populateProfile() {
        TextView txtUsername = rootView.findViewById(R.id.txtProfileUser);
        TextView txtEmail = rootView.findViewById(R.id.txtProfileEmail);
        TextView txtVipExp = rootView.findViewById(R.id.textViewVipExpDate);
        TextView txtLic = rootView.findViewById(R.id.textViewLicStatus);
        TextView txtMaxDevices = rootView.findViewById(R.id.textViewMaxDevices);
        TextView txtLicResets = rootView.findViewById(R.id.textViewLicResets);
        ImageView imgProfileBg = rootView.findViewById(R.id.bgImageView);
        ImageView imgProfile = rootView.findViewById(R.id.profileAvatarView);
        Toolbar toolbar;

        // The toolbar title is set only when getActivity() returns non-null; the rest of the profile still
        // fills in without it.
        if (getActivity() != null) {
            toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
            toolbar.setTitle(getString(R.string.txtMenuProfile));
        }

        txtUsername.setText(Tools.getUserData().userName);
        txtEmail.setText(Tools.getUserData().email);

        // An expireDate of 0 is shown as never expiring; any other value is taken as seconds
        // since the epoch.
        if (Tools.getUserData().expireDate == 0) {
            txtVipExp.setText(getString(R.string.txtNeverExpires));
        } else {
            String pattern = "%s %s"; //date time
            // Multiplying by a long literal does the seconds-to-milliseconds step in long
            // arithmetic, e.g. 1700000000 becomes 1700000000000 instead of overflowing an int.
            Date expDate = new Date(Tools.getUserData().expireDate * 1000L);
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            // The text is the short date followed by the formatter's time zone name; no time of
            // day is shown.
            String timeZone = df.getTimeZone().getDisplayName();
            txtVipExp.setText(String.format(pattern, df.format(expDate), timeZone));
        }

        // Codes 0, 1 and 2 mean expired, enabled and blacklisted; any other value falls through to
        // the invalid text in black.
        switch (Tools.getUserData().licenseStatus) {
            case 0:
                //license expired
                txtLic.setText(getString(R.string.txtLicenseExpired));
                txtLic.setTextColor(getResources().getColor(R.color.md_yellow_500));
                break;
            case 1:
                //license is enabled
                txtLic.setText(getString(R.string.txtLicenseEnabled));
                txtLic.setTextColor(getResources().getColor(R.color.md_green_500));
                break;
            case 2:
                //license is blacklisted
                txtLic.setText(getString(R.string.txtLicenseBlacklisted));
                txtLic.setTextColor(getResources().getColor(R.color.md_red_500));
                break;
            default:
                //not matching any state
                txtLic.setText(getString(R.string.txtLicenseInvalid));
                txtLic.setTextColor(getResources().getColor(R.color.md_black_1000));;
                break;
        }


        txtMaxDevices.setText(String.format(Locale.getDefault(), "%d", Tools.getUserData().deviceCount));
        txtLicResets.setText(String.format(Locale.getDefault(), "%d", Tools.getUserData().licenseReset));

        Tools.loadRoundedImage(rootView.getContext(), imgProfile, Tools.getUserData().avatar, 0, 0);
        Tools.loadResourceImage(rootView.getContext(), imgProfileBg, R.drawable.profile_background);
    }
    /**
     * With no stored login payload the app restarts instead of attempting a login.
     */
    private void syncAccount() {
        JSONObject loginPayload = Tools.getLoginPayload();
        if (loginPayload == null) {
            Tools.restartApp();
        
        } else {
            AuthService webLogin = new AuthService();
            webLogin.login(loginPayload, new ExpansionCallback() {
                @Override
                public void onStart() {
                    //nothing
                }

                @Override
                public void onFinish() {
                    //check if ProfileFragment is destroyed or not. if not then hide login dialog.
                    if (isAdded()) {
                        hideLoadingDialog();
                    }
                    // The app restarts on every finished login, whether or not the view is still
                    // present.
                    Tools.restartApp();               
                }

                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();

                    //check if ProfileFragment is destroyed or not. if not then hide loading dialog.
                    if (isAdded()) {
                        hideLoadingDialog();
                        Toast.makeText(ProfileFragment.this.rootView.getContext(), getResources().getString(R.string.txtLoginFailed), Toast.LENGTH_SHORT).show();
                    }  
                }

                @Override
                public void onMessage(String response) {
                    //check if ProfileFragment is destroyed or not. if not then hide login dialog.
                    if (isAdded()) {
                        hideLoadingDialog();
                        Toast.makeText(ProfileFragment.this.rootView.getContext(), response, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onSuccess(String user, String games, String hash) {
                    //nothing
                }

                @Override
                public void onFile(String json) {
                    // The new JSON is saved and the user reloaded before getUserData() is read again,
                    // so later reads see the synced data.
                    Tools.loadUserData(json);
                    Tools.saveUserSession();
                    //check if ProfileFragment is destroyed or not. if not then hide login dialog.
                    if (isAdded()) {
                        hideLoadingDialog();
                    }
                }
            });
        }
    }
        /**
         * Builds the dialog only on the first call; later calls show the existing instance again
         * if it is hidden.
         */
        private void showLoadingDialog(Context ctx) {
        if (loadingDialog == null) { //check if login dialog is already created. If not then create it.
            MaterialDialog.Builder mBuilder = new MaterialDialog.Builder(ctx);
            mBuilder.customView(R.layout.loading_dialog, true);
            mBuilder.cancelable(false);
            loadingDialog = mBuilder.show();

        } else {
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }
    /**
     * The reference is cleared only after a dismiss, so a dialog that was not showing is kept and
     * reused.
     */
    private void hideLoadingDialog() {
        //check if login dialog is valid or not. then dismiss it.
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null; //deref
                }
            }
        }
        @Override
    public void onAttach(Context context) {
        super.onAttach(context);
            analytics = FirebaseAnalytics.getInstance(context);
    }
    @SuppressLint("InvalidAnalyticsName")
    @Override
    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    // Logs one analytics event carrying the user's id, only when a user is loaded; the event name
    // and parameter key are rebuilt from the int arrays each time.
    if (Tools.getUserData() != null) {   
        Bundle bundle = new Bundle();
        // decodes the event name
        int[] eventData = {195, 15, 77, 128, 16, 205, 109, 236, 210, 147, 87, 23, 84, 213, 150, 228, 191, 59, 188, 189, 254, 3};
        StringBuilder nameBuilder = new StringBuilder();
        // The loop bound must equal the length of eventData, 22 entries.
        for(int i = 0; i < 22; i++) {
        int step1 = (eventData[i] ^ 0xd4 ^ i) + 1;
        int step2 = (step1 << 7 | (step1 & 0xff) >> 1) & 0xff ^ 0x3a;
        int step3 = ((((step2 & 0xff) >> 7 | step2 << 1) & 0xff) + 112 ^ i) - i;
        nameBuilder.append((char) (((step3 & 0xff) >> 6 | step3 << 2) & 0xff & 0xff));
        }
            String encStr = nameBuilder.toString();
            // decodes the parameter key
            int[] keyData = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
            StringBuilder keyBuilder = new StringBuilder();
            // The loop bound must equal the length of keyData, 7 entries.
            for(int i1 = 0; i1 < 7; i1++) {
            int step = (keyData[i1] ^ 0xfb8) - 56226;
            keyBuilder.append((char) ((((((step & 0xffff) >> 14 | step << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ i1) + 63968 & 0xffff));
        }
        String encStr2 = keyBuilder.toString();
    bundle.putInt(encStr2, Tools.getUserData().userId);
    analytics.logEvent(encStr, bundle);
    }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // The cached profile is filled in first, so it stays visible behind the loading dialog
        // while the account sync runs.
        populateProfile();
        showLoadingDialog(rootView.getContext());
        syncAccount();
        return rootView;
    }
    @Override
    public void onDestroy() {
    super.onDestroy();
    }
    @Override
    public void onDestroyView() {
    hideLoadingDialog();
    super.onDestroyView();
    }
}
