/*
 * Runs a three-step install wizard for one game: review, download, then install, each shown as a
 * fragment in the content area. onCreate reads the game as JSON from an intent extra, binds the
 * views and the back and next buttons, then logs an analytics event. Every step change goes
 * through showStep. showStep redraws the step indicators, rebinds the close button and swaps in
 * that step's fragment, which gets the game re-serialized as JSON. currentStep and game are shared
 * by all of these methods, so game must be parsed before initViews shows the first step.
 */
package org.melrarel.vip.view.activities;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

import org.melrarel.vip.R;
import org.melrarel.vip.c.GameInfo;
import org.melrarel.vip.fragments.InstallGameDownloadFragment;
import org.melrarel.vip.fragments.InstallFragment;
import org.melrarel.vip.fragments.InstallReviewFragment;
import org.melrarel.vip.util.Tools;

public class InstallGameActivity extends AppCompatActivity {

    private ImageButton closeButton;
    private Button prevButton, nextButton, finishButton;
    private ImageView installReviewImage, installDownloadImage, installStepThreeImage;
    private View step2View, step3View;
    /**
     * currentStep is 1-based and the navigation listeners keep it within 1..maxStep.
     * updateStepIndicators reads the field rather than a parameter, so currentStep must already
     * hold the new value before showStep is called.
     */
    private int currentStep = 1, maxStep = 3;

    /**
     * Set in onCreate from the intent extra and serialized again by loadFragment on every step
     * change; it stays null until onCreate parses it.
     */
    private GameInfo game;

    /**
     * Both buttons change currentStep first and then call showStep, which relies on that order.
     * The bounds checks make a click at either end do nothing; for example, next at step 3 leaves
     * the wizard at step 3.
     */
    private void bindNavigation() {
        nextButton.setOnClickListener(v -> {
            if (currentStep < maxStep) {
                currentStep++;
                showStep(currentStep);
            }
        });

        prevButton.setOnClickListener(v -> {
            if (currentStep > 1) {
                currentStep--;
                showStep(currentStep);
            }
        });
    }

    private void initData() {

    }

    private void initViews() {
        closeButton = findViewById(R.id.closeImageButton);
        nextButton = findViewById(R.id.installNextBtn);
        prevButton = findViewById(R.id.installPrevBtn);
        finishButton = findViewById(R.id.installFinishBtn);
        installReviewImage = findViewById(R.id.installReviewImageView);
        installDownloadImage = findViewById(R.id.installDownloadImageView);
        installStepThreeImage = findViewById(R.id.installInstalllImageView);
        step2View = findViewById(R.id.step2View);
        step3View = findViewById(R.id.step3View);

        updateStepIndicators();
        showStep(currentStep);
    }

    private void initListeners() {

    }

    /**
     * Each call replaces the close button's listener, so its behaviour always follows the current
     * step. A step outside 1..3 only redraws the indicators and loads no fragment.
     */
    private void showStep(int step) {
        updateStepIndicators();

        if (step == 1) {
            closeButton.setOnClickListener(v -> {
                finish();
            });

            loadFragment(InstallReviewFragment.newInstance());
        } else if (step == 2) {
            // During the download step, closing asks for confirmation first, and only the positive
            // button finishes the activity. The dialog cannot be dismissed by tapping outside it.
            closeButton.setOnClickListener(v -> {
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(InstallGameActivity.this);
                dialog.content(getString(R.string.txtExitCancelsDownload));
                dialog.cancelable(false);
                dialog.positiveText(getResources().getString(R.string.txtOk));
                dialog.negativeText(getResources().getString(R.string.txtCancel));
                dialog.onPositive((dialog1, which) -> {
                    finish();
                });
                dialog.build().show();
            });

            loadFragment(InstallGameDownloadFragment.newInstance());
        } else if (step == 3) {
            closeButton.setOnClickListener(v -> {
                finish();
            });

            loadFragment(InstallFragment.newInstance());
        }
    }

    /**
     * Attaches the game as a JSON string argument and replaces whatever fragment is in
     * contentLayout, so only one step fragment is shown at a time. Any failure is printed and
     * swallowed, which leaves the previous fragment on screen.
     */
    private void loadFragment(Fragment fragment) {
        try {
            String gameJson;
            try {
                gameJson = new Gson().toJson(game);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                return;
            }

            // Decode the argument key
            String argumentString = "";
            // This is the same table and the same per-index formula that onCreate uses for the
            // intent extra key. The fragment argument is therefore stored under the same name the
            // game arrived under, and the two must be changed together.
            int[] argumentKeyData = {65, 196, 195, 199, 71, 135, 216, 131, 208};
            for (int i = 0; i < 9; i++) {
                int value = (((argumentKeyData[i] - 1 ^ 0xff ^ i) - 181 ^ i) + 28 ^ 0xff) - i ^ i;
                argumentString = argumentString + (char) (((value & 0xff) >> 6 | value << 2) & 0xff & 0xff);
            }

            Bundle bundle = new Bundle();
            bundle.putString(argumentString, gameJson);
            fragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // replace rather than add removes the previous step's fragment from contentLayout, so
            // going back and forth never stacks fragments.
            transaction.replace(R.id.contentLayout, fragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws progress from currentStep. Finished steps get the check icon, the current step the
     * outline icon, and later steps the black circle. Each connector line turns colorPrimary once
     * its step is reached. For example, at step 2 the review icon is checked, the download icon is
     * the outline, and step2View is coloured while step3View stays grey.
     */
    private void updateStepIndicators() {
        if (currentStep == 1) {
            Tools.loadResourceImage(this, installReviewImage, R.drawable.baseline_circle_line_uncheck_24);
            Tools.loadResourceImage(this, installDownloadImage, R.drawable.baseline_circle_black_uncheck_24);
            Tools.loadResourceImage(this, installStepThreeImage, R.drawable.baseline_circle_black_uncheck_24);
            step2View.setBackgroundColor(getResources().getColor(R.color.md_grey_600));
            step3View.setBackgroundColor(getResources().getColor(R.color.md_grey_600));
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
            finishButton.setVisibility(View.GONE);
        } else if (currentStep == 2) {
            Tools.loadResourceImage(this, installReviewImage, R.drawable.baseline_circle_line_check_24);
            Tools.loadResourceImage(this, installDownloadImage, R.drawable.baseline_circle_line_uncheck_24);
            Tools.loadResourceImage(this, installStepThreeImage, R.drawable.baseline_circle_black_uncheck_24);
            step2View.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            step3View.setBackgroundColor(getResources().getColor(R.color.md_grey_600));
            // At step 2 the previous, next and finish buttons are all hidden.
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);

        } else if (currentStep == 3) {
            Tools.loadResourceImage(this, installReviewImage, R.drawable.baseline_circle_line_check_24);
            Tools.loadResourceImage(this, installDownloadImage, R.drawable.baseline_circle_line_check_24);
            Tools.loadResourceImage(this, installStepThreeImage, R.drawable.baseline_circle_line_uncheck_24);
            step2View.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            step3View.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            // The close button is hidden only here, and no path in this class makes it visible
            // again.
            closeButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @SuppressLint("InvalidAnalyticsName")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SCREEN_ORIENTATION_LOCKED keeps whatever orientation is current, so rotating the device
        // does not recreate the activity and reload the step fragment. FLAG_KEEP_SCREEN_ON keeps
        // the display awake while this window is showing.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_install_game);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // A missing user triggers Tools.logout, but onCreate carries on with the rest of its
        // setup.
        if (Tools.getUserData() == null) {
            Tools.logout();
        }

        // Decode the intent extra key
        String gameKey = "";
        // Same table and formula as in loadFragment, so both places compute the identical key.
        int[] extraKeyData = {65, 196, 195, 199, 71, 135, 216, 131, 208};
        for (int i = 0; i < 9; i++) {
            int value = (((extraKeyData[i] - 1 ^ 0xff ^ i) - 181 ^ i) + 28 ^ 0xff) - i ^ i;
            gameKey = gameKey + (char) (((value & 0xff) >> 6 | value << 2) & 0xff & 0xff);
        }

        // If the extra is absent, getStringExtra yields null and Gson returns null, so game stays
        // null. On malformed JSON the method returns here, before any view is bound, any step is
        // shown or any analytics event is logged.
        try {
            game = new Gson().fromJson(getIntent().getStringExtra(gameKey), new TypeToken<GameInfo>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }

        // initViews must run after setContentView and after game is set, because it calls
        // showStep, which serializes game. bindNavigation runs last because it attaches listeners
        // to the buttons that initViews looks up.
        initData();
        initViews();
        initListeners();
        bindNavigation();

        // Decode the analytics parameter keys and event name
        int[] userIdKeyData = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        String userIdKey = "";
        for (int i = 0; i < 7; i++) {
            int first = (userIdKeyData[i] ^ 0xfb8) - 56226;
            userIdKey = userIdKey + (char) ((((((first & 0xffff) >> 14 | first << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ i)
                    + 63968 & 0xffff);
        }

        int[] resourceIdKeyData = {23, 191, 1, 138, 202, 48, 27, 229, 165, 103, 31};
        String resourceIdKey = "";
        for (int i = 0; i < 11; i++) {
            int first = resourceIdKeyData[i] ^ i;
            int second = (((first & 0xff) >> 1 | first << 7) & 0xff) - i - 1;
            int third = ((second << 7 | (second & 0xff) >> 1) & 0xff ^ 0xff) - 1 + i + 218;
            resourceIdKey = resourceIdKey + (char) ((third << 5 | (third & 0xff) >> 3) & 0xff & 0xff);
        }

        int[] packageNameKeyData = {211, 155, 24, 23, 158, 28, 159, 16, 91, 147, 153, 146};
        String packageNameKey = "";
        for (int i = 0; i < 12; i++) {
            int first = (packageNameKeyData[i] ^ i ^ 0x9f ^ 0xff) + 157 ^ 0xb5;
            packageNameKey = packageNameKey + (char) ((((((first & 0xff) >> 6 | first << 2) & 0xff) + 191 ^ 0xff) + 230 ^ 0xff) & 0xff);
        }

        int[] eventNameData = {20, 68, 180, 100, 108, 139, 19, 35, 84, 132, 244, 51, 107, 203, 19, 27, 204, 123, 204, 171, 236,
                27};
        String eventName = "";
        for (int i = 0; i < 22; i++) {
            int first = eventNameData[i] + 115;
            int second = (first << 5 | (first & 0xff) >> 3) & 0xff ^ 0x77;
            int third = (((second & 0xff) >> 7 | second << 1) & 0xff ^ 0xf7) - 1;
            eventName = eventName + (char) (((((third & 0xff) >> 1 | third << 7) & 0xff) + i ^ 0x89) + 1 & 0xff);
        }

        // The event is sent only when user data exists. It carries the user id plus the game's
        // resourceId and packageName under the keys built above.
        if (Tools.getUserData() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(userIdKey, Tools.getUserData().userId);
            bundle.putInt(resourceIdKey, game.resourceId);
            bundle.putString(packageNameKey, game.packageName);
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
