package org.melrarel.vip;

import android.app.Application;
import android.content.Context;

import org.melrarel.vip.storage.StoragePaths;
import org.melrarel.vip.util.LocaleHelper;
import org.melrarel.vip.util.Tools;

/**
 * The application: gives the app's classes its context, scans the installed games, and applies
 * the language chosen in the settings.
 */
public class AppStub extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // The catalogue's lists mark the installed games once this scan has finished.
        Tools.scanInstalledSignedAppsAsync();
        if (getSharedPreferences(StoragePaths.prefsName, MODE_PRIVATE).contains(StoragePaths.languageKey)) {
            LocaleHelper.applyLocale(this, Tools.getLocale(this));
        }
    }
}
