package org.melrarel.vip.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.Objects;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.R;
import org.melrarel.vip.util.Tools;

public class AboutFragment extends Fragment {
    private View rootView;
    private TextView versionInfoText;
    private TextView copyrightText;
    private ImageView backgroundImage;
    private FirebaseAnalytics analytics;

    /**
     * Must run after rootView is inflated, since every view lookup goes through it; the toolbar
     * belongs to the hosting activity, so requireNonNull throws if the fragment has no activity.
     */
    private void setupViews() {
        versionInfoText = rootView.findViewById(R.id.txtAboutVersionInfo);
        copyrightText = rootView.findViewById(R.id.txtAboutCopyrightInfo);
        backgroundImage = rootView.findViewById(R.id.bgImageView);

        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.txtMenuAbout));
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        // Stays as the shown version when getPackageInfo throws NameNotFoundException, which the
        // empty catch below swallows.
        String version = "invalid";

        try {
            // Flags 0 asks for no optional package details; only versionName is read.
            PackageInfo packageInfo = AppStub.getAppContext().getPackageManager().getPackageInfo(AppStub.getAppContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }

        // Both string resources take the year or version as a format argument.
        copyrightText.setText(getString(R.string.txtAboutCopyright, year));
        versionInfoText.setText(getString(R.string.txtAboutVersionInfo, version));
        backgroundImage.setOnClickListener(v -> {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(Uri.parse("https://publisher.example"));
            startActivity(viewIntent);
        });
        Tools.loadResourceImage(rootView.getContext(), backgroundImage, R.drawable.logo);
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

        // A missing user triggers logout, but execution continues; the logging below checks for
        // null again, so no event is sent in that case.
        if (Tools.getUserData() == null) {
            Tools.logout();
        }

        int[] keyCodes = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        int[] eventCodes = {2406, 2286, 6774, 4606, 2310, 7054, 6806, 6686, 5030, 2222, 2358, 7102, 4166, 4686, 6870, 6110,
                5350, 4334, 5238, 2430};

        // Decode the analytics parameter key
        String key = "";
        // Each code goes through XOR, subtraction, a 16-bit rotate left by 2, more XOR and
        // additions with the index i, and a final 16-bit mask before becoming one char, so the
        // seven codes give a seven-character key.
        for (int i = 0; i < keyCodes.length; i++) {
            int val = keyCodes[i];
            val = (val ^ 0xfb8) - 56226;
            val = ((val & 0xffff) >> 14 | val << 2) & 0xffff;
            val = val ^ 0x2438 ^ 0xffff;
            val = (val + 51859) ^ 0x31f0;
            val = (val + 1) ^ i;
            val = (val + 63968) & 0xffff;
            key = key + (char) val;
        }

        // Decode the analytics event name
        String event = "";
        // Twenty codes, each passed through 16-bit rotates left by 5, 9 and 11 with subtraction,
        // XOR and the index mixed in, so equal codes at different positions give different
        // characters.
        for (int i = 0; i < eventCodes.length; i++) {
            int val = eventCodes[i];
            val = (val << 5 | (val & 0xffff) >> 11) & 0xffff;
            val = (val - 15694) ^ 0xffff;
            val = ((val & 0xffff) >> 7 | val << 9) & 0xffff;
            val = ((val - 2497 + i - 1) ^ i) + 1;
            val = ((val & 0xffff) >> 5 | val << 11) & 0xffff;
            event = event + (char) val;
        }

        // The user id is stored as an int under the key built above.
        if (Tools.getUserData() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(key, Tools.getUserData().userId);
            analytics.logEvent(event, bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        setupViews();
        return rootView;
    }

}
