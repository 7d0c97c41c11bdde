/*
 * Lets the user pick an app language, toggle whether zip files are deleted, and clear the zip
 * cache, keeping choices in the shared preferences file named by StoragePaths.prefsName.
 * onCreateView inflates the layout and finds the views, then attaches listeners before the spinner
 * and switch are filled from saved values. A selection opens a confirmation dialog only if it
 * follows a touch on the spinner, tracked by languageChanged. Confirming saves the language code
 * and position, applies the locale and restarts the app. onCreate also logs an analytics event
 * with the user id when user data exists.
 */
package org.melrarel.vip.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Locale;
import java.util.Objects;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.R;
import org.melrarel.vip.storage.StoragePaths;
import org.melrarel.vip.util.LocaleHelper;
import org.melrarel.vip.util.Tools;

public class SettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnTouchListener, CompoundButton.OnCheckedChangeListener  {

    private View rootView;
    /**
     * languageNames and countryCodes are both indexed by the spinner position, so the two resource
     * arrays must list languages in the same order, and countryCodes needs at least as many
     * entries.
     */
    private String[] languageNames;
    private String[] countryCodes;
    private Spinner languageSpinner;
    private Switch deleteZipSwitch;
    /**
     * Set by onTouch and cleared in onItemSelected, so only a selection that follows a touch asks
     * for confirmation; selections made in code, such as restoreLanguageSelection, leave it false
     * and show no dialog.
     */
    private boolean languageChanged;
    private void setupListeners()
    {
        languageSpinner.setOnTouchListener(this);
        languageSpinner.setOnItemSelectedListener(this);
        deleteZipSwitch.setOnCheckedChangeListener(this);
    }
    private void restoreDeleteZipSwitch() 
    {
    SharedPreferences preferences = rootView.getContext().getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
    // An unset key reads as false, so the switch starts unchecked on first run.
    boolean deleteZip = preferences.getBoolean(StoragePaths.deleteZipKey, false);
    deleteZipSwitch.setChecked(deleteZip);
    }
    private void restoreLanguageSelection() 
    {
    SharedPreferences preferences = rootView.getContext().getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
    // Reads the saved spinner position rather than the language code; with no saved value the
    // first entry, position 0, is used.
    int savedLang = preferences.getInt(StoragePaths.languagePositionKey, 0);

    //if saved language configuration is past the last supported configuration then reset
    //language.
    if (savedLang >= languageSpinner.getCount()) {
        savedLang = 0;
    }

    // Also called when the dialog is cancelled, which puts the spinner back to the last confirmed
    // position. languageChanged is false by then, so the resulting selection callback opens no
    // dialog.
    languageSpinner.setSelection(savedLang, false);
    }
    private void saveDeleteZip(boolean isZip)
    {
    SharedPreferences preferences = rootView.getContext().getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(StoragePaths.deleteZipKey, isZip); //saves as true or false
        editor.apply();
    }
    private void saveLanguage(String selectedCode)
    {
    SharedPreferences preferences = rootView.getContext().getSharedPreferences(StoragePaths.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(StoragePaths.languageKey, selectedCode);
    // The position is read from the spinner at confirm time, which is the row the user just
    // picked, so it matches selectedCode.
    editor.putInt(StoragePaths.languagePositionKey, languageSpinner.getSelectedItemPosition());
        editor.apply();
    }
    private void setupLanguageSpinner() 
    {
    languageNames = getResources().getStringArray(R.array.languageSupport);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(rootView.getContext(), android.R.layout.simple_list_item_1, languageNames);
    adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
    languageSpinner.setAdapter(adapter);

    restoreLanguageSelection();
    }
        private FirebaseAnalytics analytics;
    
    @Override
    public void onResume() {
        super.onResume();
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
        if (Tools.getUserData() != null) {   
            // Built only when user data is present. analytics was set in onAttach, which runs
            // before onCreate. The event name and the parameter key are assembled at runtime from
            // the integer tables below, and the parameter holds the user's id.
            Bundle bundle = new Bundle();
            // decodes the event name
            int[] eventData = {239, 15, 169, 207, 15, 98, 239, 33, 15, 15, 174, 72, 109, 239, 80, 49, 175, 141, 73, 8, 13, 44, 239};
            StringBuilder nameBuilder = new StringBuilder();
            for(int i = 0; i < 23; i++) {
            int step1 = (eventData[i] ^ i) + i ^ 0xff;
            int step2 = (((step1 << 6 | (step1 & 0xff) >> 2) & 0xff ^ 0x20) - 232 ^ 0xff) - 1;
            nameBuilder.append((char) ((((step2 & 0xff) >> 3 | step2 << 5) & 0xff) - 229 & 0xff));
            }
                String encStr = nameBuilder.toString();
                // decodes the parameter key
                int[] keyData = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
                StringBuilder keyBuilder = new StringBuilder();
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
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Toolbar toolbar;
        Button btnClearCache;

        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // requireNonNull throws if the fragment has no activity when the view is created.
        toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.txtMenuSettings));

        countryCodes = getResources().getStringArray(R.array.txtCountryCodes);

        languageSpinner = rootView.findViewById(R.id.spinnerLanguages);
        deleteZipSwitch = rootView.findViewById(R.id.deleteZipSwitch);
        btnClearCache = rootView.findViewById(R.id.btnClearCache);

        // The cache is cleared only on the positive button, and the dialog cannot be cancelled, so
        // the user must choose OK or Cancel.
        btnClearCache.setOnClickListener(button -> {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(rootView.getContext());
            builder.content(getResources().getString(R.string.txtGameInfoClearCacheDlg));
            builder.cancelable(false);
            builder.positiveText(getResources().getString(R.string.txtOk));
            builder.negativeText(getResources().getString(R.string.txtCancel));
            builder.onPositive((dialog, which) -> {
                Tools.clearZipCache();
                Toast.makeText(rootView.getContext(), getString(R.string.txtCleanedZips), Toast.LENGTH_LONG).show();
            });
            builder.build().show();
        });

        // Listeners are attached before the saved values are applied. Setting a saved true state
        // on the switch therefore fires onCheckedChanged, which writes the same value back.
        setupListeners();
        setupLanguageSpinner();
        restoreDeleteZipSwitch();
        return rootView;
    }
    @Override
    public void onDetach() {
        super.onDetach();
    }
    @Override 
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    // Each toggle is saved at once with apply, so there is no separate save step.
    saveDeleteZip(b);
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, final View view, final int position, long id) {

        if (languageChanged) {
            // Cleared before the dialog opens, so each further selection needs another touch to
            // ask again.
            languageChanged = false;

            MaterialDialog.Builder dialog =  new MaterialDialog.Builder(Objects.requireNonNull(getActivity()));
            dialog.content(getResources().getString(R.string.txtChangeLanguage) + " " + languageNames[position]);
            dialog.cancelable(false);
            dialog.positiveText(getResources().getString(R.string.txtOk));
            dialog.negativeText(getResources().getString(R.string.txtCancel));
            dialog.onNegative((dialog1, which) -> {
                // Cancel reverts the spinner to the saved position and saves nothing.
                restoreLanguageSelection();
            });
            dialog.onPositive((dialog1, which) -> {
                // countryCodes is indexed with the same position as languageNames in the dialog
                // text. For example, row 2 saves countryCodes[2].
                saveLanguage(countryCodes[position]);
                //change language since we have already selected ok
                Locale locale = Tools.getLocale(AppStub.getAppContext());
                LocaleHelper.applyLocale(AppStub.getAppContext(), locale);

                // The locale is applied to the application context before the restart, and the
                // current activity is finished so it does not stay on screen in the old language.
                Tools.restartApp();
                getActivity().finish();
            });
            dialog.build().show();
        }
    }

    @Override public boolean onTouch(View view, MotionEvent event)
    {
        // Only touches on the language spinner set the flag.
        if (view.getId() == R.id.spinnerLanguages) {
            languageChanged = true;
        }
        view.performClick();

        // Returning false leaves the touch unconsumed, so the spinner still handles it and opens
        // its drop-down list.
        return false;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    @Override
    public void onPause() { 
        super.onPause();
    }
}
