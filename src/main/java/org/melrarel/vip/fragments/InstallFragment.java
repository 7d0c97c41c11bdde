/*
 * Installs a game from a downloaded zip on a background thread when the finish button is pressed.
 * onCreate deserializes a GameInfo from the fragment arguments, and onCreateView fills a spinner
 * with one entry per manifest mod. runInstallation then extracts only the needed zip entries into
 * a temp directory, copies expansion data and config files to external storage, copies the chosen
 * apk into an installer directory and opens the system package installer. Progress text reaches
 * the log view through appendLog, which posts to the UI thread. The worker thread blocks on a
 * shared semaphore that UnzipTask releases from onPostExecute. Each outcome is sent as an
 * analytics event when user data exists.
 */
package org.melrarel.vip.fragments;

import static org.melrarel.vip.storage.StoragePaths.EXTERNAL_STORAGE_PATH;
import static org.melrarel.vip.storage.StoragePaths.LINE_SEPARATOR;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.R;
import org.melrarel.vip.c.FileInfo;
import org.melrarel.vip.c.GameInfo;
import org.melrarel.vip.c.InstallInfo;
import org.melrarel.vip.c.ModInfo;
import org.melrarel.vip.util.Tools;
import org.melrarel.vip.view.activities.MainNavigationActivity;

import timber.log.Timber;

/**
 *  Fragment that handles the game installation
 */
public class InstallFragment extends Fragment {

    /**
     * Its selected position picks the mods entry to install; runInstallation, collectFileNames and
     * copySelectedToInstaller all read it from the worker thread, so each must see the same index.
     */
    private Spinner installSpinner;
    private TextView logView;
    private Button finishButton;
    /**
     * Kept so the exit button's click handler in enableFinishButton has a context for building its
     * intent.
     */
    private View rootView;
    private FirebaseAnalytics analytics;
    private GameInfo gameInfo;
    /**
     * Starts with zero permits, so acquire in unzipArchive blocks until UnzipTask.onPostExecute
     * releases one; each completed task adds exactly one permit for the waiting run.
     */
    private final Semaphore semaphore = new Semaphore(0);
    /**
     * Time of the last accepted exit-button tap in elapsedRealtime milliseconds, used to ignore
     * taps less than 1000 ms apart.
     */
    private long lastClickTime = 0;

    /**
     * Removes the installer directory left by an earlier run, so the directory never holds an apk
     * from a previous selection when the new run starts.
     */
    private void deleteInstallerDir() {
        File installerDir = new File(EXTERNAL_STORAGE_PATH + "/installer");
        if (installerDir.exists()) {
            Tools.deleteRecursively(installerDir);
        }
    }

    /**
     * Builds the list of zip entry names to extract: the selected mod apk first, then every
     * expansion installPath, then every config file. UnzipTask extracts an entry only if its name
     * matches one here exactly, and the list size is the denominator for the progress percentage.
     * For example, one mod plus two expansions and no config gives three names. The list always
     * holds at least the mod name when the method returns.
     */
    private ArrayList<String> collectFileNames() {
        ArrayList<String> temp = new ArrayList<>();
        int pos = installSpinner.getSelectedItemPosition();

        // The spinner position must be a valid index into mods; its order matches mods because
        // onCreateView adds one spinner item per mod in the same order.
        temp.add(gameInfo.manifestData.mods.get(pos).name);

        if (gameInfo.manifestData.expansion != null) {
            for (InstallInfo f : gameInfo.manifestData.expansion) {
                temp.add(f.installPath);
            }
        }

        if (gameInfo.manifestData.config != null) {
            for (FileInfo f : gameInfo.manifestData.config) {
                temp.add(f.file);
            }
        }

        return temp;
    }

    /**
     * Used to delete the extraction directory on every failure path after extraction starts, and
     * again after a successful launch.
     */
    private void deleteFile(File f) {
        if (f.exists()) {
            Tools.deleteRecursively(f);
        }
    }

    /**
     * Returns true if the target resolves to the base directory or a location below it.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the selected apk into the installer directory.
     */
    private boolean copySelectedToInstaller(File extractedPath) {
        // Runs after the data and config copies, and reads the apk from the extraction directory
        // that unzipArchive filled.
        Context ctx = AppStub.getAppContext();
        Resources r = ctx.getResources();
        appendLog(r.getString(R.string.txtInstallStep06Part01));

        // Clearing an existing directory, or creating a missing one, leaves only the chosen apk in
        // it after the copy.
        File installerFilePath = new File(EXTERNAL_STORAGE_PATH + "/installer");
        if (installerFilePath.exists()) {
            Tools.clearDirectory(installerFilePath);
        } else {
            installerFilePath.mkdir();
        }


        try {
            int pos = installSpinner.getSelectedItemPosition();
            // Source and destination both append the raw mod name, so a name holding ".." or
            // separators could point elsewhere; the check below rejects either path if it leaves
            // its base.
            File source = new File(extractedPath.getAbsolutePath() + "/" + gameInfo.manifestData.mods.get(pos).name);
            File dest = new File(EXTERNAL_STORAGE_PATH + "/installer/" + gameInfo.manifestData.mods.get(pos).name);

            // On a rejected path the method returns false without writing a log line;
            // runInstallation then logs the step error.
            if (!isWithin(extractedPath, source) || !isWithin(installerFilePath, dest)) {
                return false;
            }

            // Any IOException from the copy is caught below and turns into false, so
            // runInstallation aborts before launching the installer.
            Tools.copyFile(source, dest);


        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // This completion line is written only when the copy succeeded.
        appendLog(r.getString(R.string.txtInstallStep06Part02) + LINE_SEPARATOR);


        return true;
    }

    /**
     *  Copies any extra files into the external storage, keeping existing .txt files.
     */
    private boolean copyExtraFiles(File extractedPath) {

        // With no config list the step does nothing and reports success, so runInstallation
        // continues.
        if (gameInfo.manifestData.config != null) {

            Context ctx = AppStub.getAppContext();
            Resources r = ctx.getResources();
            appendLog(r.getString(R.string.txtInstallStep05Part01));

            // Each config file keeps the same relative path under external storage as it had
            // inside the extraction directory.
            for (FileInfo fileInfo : gameInfo.manifestData.config) {
                File source = new File(extractedPath.getAbsolutePath() + "/" + fileInfo.file);
                File dest = new File(EXTERNAL_STORAGE_PATH + "/" + fileInfo.file);

                // The first entry whose source or destination leaves its base fails the whole
                // step; files copied before it stay in place.
                if (!isWithin(extractedPath, source) || !isWithin(new File(EXTERNAL_STORAGE_PATH), dest)) {
                    return false;
                }

                try {
                    // The substring test is a cheap prefilter, and the exact extension is checked
                    // below. "notes.txt.bak" passes the filter but its last extension is ".bak",
                    // so it is always copied. "Settings.TXT" that already exists is skipped, which
                    // keeps the user's edited text file.
                    if (fileInfo.file.toLowerCase().contains(".txt")) {
                        String temp = fileInfo.file;
                        // lastIndexOf cannot return -1 here, because the name was just found to
                        // contain ".txt".
                        temp = temp.substring(fileInfo.file.lastIndexOf("."));
                        if (temp.equalsIgnoreCase(".txt") && dest.exists()) {
                            appendLog(r.getString(R.string.txtInstallStep05Part02) + fileInfo.file + " Skipping!");
                        } else {
                            appendLog(r.getString(R.string.txtInstallStep05Part03) + fileInfo.file);
                            Tools.copyFile(source, dest);
                        }
                    } else {
                        appendLog(r.getString(R.string.txtInstallStep05Part03) + fileInfo.file);
                        Tools.copyFile(source, dest);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            appendLog(r.getString(R.string.txtInstallStep05Part04) + LINE_SEPARATOR);
        }

        return true;
    }

    /**
     *  If a game data is included, it will be copied to the devices external storage.
     */
    private boolean copyDataFiles(File extractedPath) {

        // With no expansion list the step is skipped and reports success.
        if (gameInfo.manifestData.expansion != null) {
            Context ctx = AppStub.getAppContext();
            Resources r = ctx.getResources();
            appendLog(r.getString(R.string.txtInstallStep04Part01));

            for (InstallInfo installInfo : gameInfo.manifestData.expansion) {
                // Data files keep their relative installPath under external storage, so the game
                // finds them in the same layout as inside the zip.
                File source = new File(extractedPath.getAbsolutePath() + "/" +  installInfo.installPath);
                File dest = new File(EXTERNAL_STORAGE_PATH + "/" +  installInfo.installPath);

                if (!isWithin(extractedPath, source) || !isWithin(new File(EXTERNAL_STORAGE_PATH), dest)) {
                    return false;
                }

                try {
                    // The log shows installInfo.file, while the copy itself uses installPath.
                    appendLog(r.getString(R.string.txtInstallStep04Part02) + installInfo.file);
                    Tools.copyFile(source, dest);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            appendLog(r.getString(R.string.txtInstallStep04Part03) + LINE_SEPARATOR);
        }

        return true;
    }

    /**
     * Returns the directory the archive is extracted into, or null if it doesn't exist.
     */
    private File getDownloadedFile() {
        // The extraction directory comes from Tools.createTempDir; the method returns null when
        // that directory does not exist, and runInstallation treats null as a failure.
        Context ctx = AppStub.getAppContext();
        Resources r = ctx.getResources();
        appendLog(r.getString(R.string.txtInstallStep02Part01));

        File fp = Tools.createTempDir();
        if (fp.exists()) {
            appendLog(r.getString(R.string.txtInstallStep02Part02) + LINE_SEPARATOR);
        } else {
            fp = null;
        }

        return fp;
    }

    /**
     *  Enables the finish button as an exit button.
     */
    private void enableFinishButton() {

        // Called from the worker thread, so the UI work is posted to the UI thread. requireNonNull
        // throws if the fragment is already detached at the call. The inner check repeats because
        // the runnable runs later, when the fragment may have been removed.
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {

            if ((getActivity() != null) && (isAdded())) {
                // Enable the finish button..
                finishButton = getActivity().findViewById(R.id.installFinishBtn);
                finishButton.setEnabled(true);
                finishButton.setText(getString(R.string.txtBtnExit));
                finishButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

                // Handle the button's onClick
                finishButton.setOnClickListener(view -> {
                    // Debounce: a second tap within 1000 ms of the last accepted one returns
                    // early, so a double tap starts the activity only once.
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }

                    lastClickTime = SystemClock.elapsedRealtime();
                    // Restarts MainNavigationActivity with isInstaller set to 1. CLEAR_TASK with
                    // NEW_TASK clears the existing task, so back navigation does not return to
                    // this screen.
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isInstaller", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                });
            }
        });
    }

    /**
     * Decompress the listed entries of the zip located at the zipPath to the supplied destPath.
     */
    private boolean unzipArchive(File zipPath, File destPath, ArrayList<String> fileNames) {
        // The caller must not be the UI thread. onPostExecute, which releases the semaphore, runs
        // on the UI thread, so waiting there would block forever.
        Context ctx = AppStub.getAppContext();
        Resources r = ctx.getResources();
        appendLog(r.getString(R.string.txtInstallStep03Part01) + LINE_SEPARATOR);
        // The first progress line is always a fixed 10.00%; real percentages come later from
        // onProgressUpdate.
        appendLog(r.getString(R.string.txtInstallStep03Part02) + String.format(Locale.getDefault(), "%.2f", 10.0) + "%");

        try {
            // Create a new unzip task and execute it.
            UnzipTask unzipTask = new UnzipTask(zipPath.getAbsolutePath(), destPath.getAbsolutePath(), fileNames, semaphore);
            unzipTask.execute();

            // Wait for the task to finish..
            semaphore.acquire();
            // By now the task has finished, so get returns its result at once; ExecutionException
            // would only come from an exception escaping doInBackground, which catches everything
            // itself.
            Boolean result = unzipTask.get();

            // A false result means doInBackground caught an exception; the partly filled directory
            // is deleted by runInstallation.
            if (!result) {
                return false;
            }

        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            return false;
        }

        // Logged only on success, after all progress lines.
        appendLog(LINE_SEPARATOR + r.getString(R.string.txtInstallStep03Part04) + LINE_SEPARATOR);

        return true;
    }

    /**
     * Runs the installation steps and logs the outcome to analytics.
     */
    @SuppressLint("InvalidAnalyticsName")
    private void runInstallation() {

        // Remove access to the button
        if (getActivity() != null) {
            // The disabling is posted and runs asynchronously, so the reads of installSpinner
            // below use the field already set in onCreateView. On every failure path below the
            // button and spinner stay disabled; only the success path re-enables the button, as an
            // exit button.
            getActivity().runOnUiThread(() -> {
                // Disable the button..
                finishButton = getActivity().findViewById(R.id.installFinishBtn);
                finishButton.setEnabled(false);
                finishButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);


                installSpinner = getActivity().findViewById(R.id.installationSpinner);
                installSpinner.setEnabled(false);
            });
        }

        // The zip location is derived from the package name and the path part of the download
        // link; the same path is also reported to analytics.
        String downloadPath = Tools.getUrlPath(gameInfo.downloadLink);
        File downloadFilePath = Tools.getZipFile(gameInfo.packageName, downloadPath);

        int pos = installSpinner.getSelectedItemPosition();
        String fileName = gameInfo.manifestData.mods.get(pos).name;

        // Each analytics key and event name here is built character by character from an integer
        // table using shifts, XORs and additions masked to 16 or 8 bits; the tables for the user
        // id and package keys match those in onCreate, so both methods produce the same keys.
        int[] userIdParamCodes = new int[] { 34527, 18140, 1747, 34524, 1750, 50901, 18128 };
        String userIdParam = "";
        for (int i = 0; i < userIdParamCodes.length; i++) {
            int step1 = (userIdParamCodes[i] ^ 0xfb8) - 56226;
            userIdParam += (char) ((((((step1 & 0xffff) >> 14 | step1 << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ i) + 63968 & 0xffff);
        }

        int[] packageParamCodes = new int[] { 211, 155, 24, 23, 158, 28, 159, 16, 91, 147, 153, 146 };
        String packageParam = "";
        for (int i = 0; i < packageParamCodes.length; i++) {
            int step1 = (packageParamCodes[i] ^ i ^ 0x9f ^ 0xff) + 157 ^ 0xb5;
            packageParam += (char) ((((((step1 & 0xff) >> 6 | step1 << 2) & 0xff) + 191 ^ 0xff) + 230 ^ 0xff) & 0xff);
        }

        int[] fileParamCodes = new int[] { 137, 129, 140, 125, 153, 236, 127, 124, 141, 121, 125, 132 };
        String fileParam = "";
        for (int i = 0; i < fileParamCodes.length; i++) {
            fileParam += (char) ((((((fileParamCodes[i] ^ 0xff) - i ^ i) - 1 ^ 0xcf) + 0 ^ 0x7a) + 1 ^ 0xff) + 53 & 0xff);
        }

        int[] downloadParamCodes = new int[] { 25, 72, 77, 61, 159, 78, 240, 162, 53, 167, 215, 200, 123, 42, 60 };
        String downloadParam = "";
        for (int i = 0; i < downloadParamCodes.length; i++) {
            int step1 = (downloadParamCodes[i] ^ 0x7e) + i;
            int step2 = ((step1 << 1 | (step1 & 0xff) >> 7) & 0xff) + i ^ 0xff;
            int step3 = ((step2 << 6 | (step2 & 0xff) >> 2) & 0xff) + 1;
            int step4 = ((step3 << 1 | (step3 & 0xff) >> 7) & 0xff) - 84;
            downloadParam += (char) ((step4 << 4 | (step4 & 0xff) >> 4) & 0xff & 0xff);
        }

        int[] startEventCodes = new int[] { 9, 241, 1, 241, 250, 204, 253, 249, 225, 233, 249, 239, 234, 164, 209, 210, 214 };
        String startEvent = "";
        for (int i = 0; i < startEventCodes.length; i++) {
            startEvent += (char) ((((startEventCodes[i] ^ 0xf4 ^ 0xff) + i - 1 + i + 1 + i ^ 0xff) - 236 ^ 0x62) & 0xff);
        }

        int[] resourceIdParamCodes = new int[] { 23, 191, 1, 138, 202, 48, 27, 229, 165, 103, 31 };
        String resourceIdParam = "";
        for (int i = 0; i < resourceIdParamCodes.length; i++) {
            int step1 = resourceIdParamCodes[i] ^ i;
            int step2 = ((step1 << 7 | (step1 & 0xff) >> 1) & 0xff) - i - 1;
            int step3 = ((step2 << 7 | (step2 & 0xff) >> 1) & 0xff ^ 0xff) - 1 + i + 218;
            resourceIdParam += (char) ((step3 << 5 | (step3 & 0xff) >> 3) & 0xff & 0xff);
        }

        int[] errorParamCodes = new int[] { 123, 23, 119, 194, 101, 232, 37, 29, 103, 35, 19, 234, 89, 212 };
        String errorParam = "";
        for (int i = 0; i < errorParamCodes.length; i++) {
            int step1 = errorParamCodes[i];
            int step2 = ((step1 << 2 | (step1 & 0xff) >> 6) & 0xff) + 191 + i + 1 ^ 0x5d ^ i;
            errorParam += (char) (((((step2 & 0xff) >> 4 | step2 << 4) & 0xff) + 1 ^ 0xff) + 119 & 0xff);
        }

        int[] errorEventCodes = new int[] { 245, 21, 54, 85, 106, 152, 55, 69, 234, 148, 165, 191, 227, 8, 160, 186, 229, 4 };
        String errorEvent = "";
        for (int i = 0; i < errorEventCodes.length; i++) {
            int step1 = errorEventCodes[i] + i ^ 0xfa;
            int step2 = ((step1 << 3 | (step1 & 0xff) >> 5) & 0xff ^ 0xff) - i - 1 ^ 0xdc ^ 0xff;
            errorEvent += (char) (((step2 << 6 | (step2 & 0xff) >> 2) & 0xff) + i & 0xff);
        }

        // Analytics is sent only when user data exists; otherwise the install still runs without
        // any event.
        if (Tools.getUserData() != null) {
            Bundle params = new Bundle();
            params.putInt(userIdParam, Tools.getUserData().userId);
            params.putString(packageParam, gameInfo.packageName);
            params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
            params.putString(downloadParam, downloadPath);
            analytics.logEvent(startEvent, params);
        }

        // Actual process Installation..
        deleteInstallerDir();

        long diskSpaceAvailable = Tools.getAvailableStorage();
        // Requires two and a half times the zip size, using integer division for the half. A
        // zipSize of 400 MB gives 800 + 200 = 1000 MB; a zipSize of 3 gives 6 + 1 = 7.
        long diskSpaceRequired = gameInfo.manifestData.zipSize * 2 + (gameInfo.manifestData.zipSize / 2);
        // -1 from getAvailableStorage skips the check, so an unknown free space never blocks the
        // install.
        if ((diskSpaceAvailable != -1) && (diskSpaceAvailable < diskSpaceRequired)) {
            Context ctx = AppStub.getAppContext();
            appendLog(ctx.getString(R.string.txtInstallError));
            appendLog(ctx.getString(R.string.txtDiskSpaceInstallFailure, Tools.formatBinarySize(diskSpaceAvailable), Tools.formatBinarySize(diskSpaceRequired)));
            // The failure reason sent to analytics is built from its own table with the same kind
            // of bit arithmetic; the same pattern repeats for each error and for the success event
            // below.
            int[] errorMessageCodes = new int[] { 88, 193, 39, 23, 146, 129, 250, 229, 207, 198, 60, 16, 182, 10, 113, 85, 96, 81, 18, 171, 31, 247, 3 };
            String errorMessage = "";
            for (int i = 0; i < errorMessageCodes.length; i++) {
                int step1 = (errorMessageCodes[i] ^ 0xff) - 19 ^ i;
                int step2 = ((step1 << 4 | (step1 & 0xff) >> 4) & 0xff) - i;
                int step3 = (step2 << 6 | (step2 & 0xff) >> 2) & 0xff ^ 0xe;
                errorMessage += (char) (((((step3 & 0xff) >> 1 | step3 << 7) & 0xff) - 237 ^ 0x28) & 0xff);
            }

            // Log in Firebase..
            if (Tools.getUserData() != null) {
                Bundle params = new Bundle();
                params.putInt(userIdParam, Tools.getUserData().userId);
                params.putInt(resourceIdParam, gameInfo.resourceId);
                params.putString(packageParam, gameInfo.packageName);
                params.putString(errorParam, errorMessage);
                analytics.logEvent(errorEvent, params);
            }
            // Nothing is extracted yet, so there is nothing to delete on this failure.
            return;
        }

        // The list decides which zip entries are extracted. Its size is also the 100% mark of the
        // progress.
        ArrayList<String> installerManifestFilePath = collectFileNames();
        if ((installerManifestFilePath != null) && (installerManifestFilePath.size() != 0)) {
            Context ctx = AppStub.getAppContext();
            Resources r = ctx.getResources();
            appendLog(r.getString(R.string.txtInstallStep01Part01) + LINE_SEPARATOR);
            // Extraction needs an existing directory; the else branch further down handles a
            // missing one without any cleanup.
            File extractedPath = getDownloadedFile();
            if ((extractedPath != null) && (extractedPath.exists())) {
                // The attached check is repeated before every step, so leaving the screen stops
                // the sequence between steps. A step already running is not cancelled.
                if ((getActivity() != null) && (isAdded())) {
                    // Extraction must finish first, because every later step reads its sources
                    // from extractedPath.
                    if (!unzipArchive(downloadFilePath, extractedPath, installerManifestFilePath)) {
                        // Decompression Failed . . .
                        appendLog(ctx.getString(R.string.txtInstallError));
                        appendLog(ctx.getString(R.string.txtInstallStep01Error03));
                        // The extraction directory is removed on every failure from here on, so
                        // partial extractions do not pile up.
                        deleteFile(extractedPath);
                        int[] errorMessageCodes = new int[] { 237, 163, 44, 227, 34, 228, 116, 227, 163, 239, 31, 226, 98, 96, 24, 103, 80, 139, 218, 154, 88, 188, 159 };
                        String errorMessage = "";
                        for (int i = 0; i < errorMessageCodes.length; i++) {
                            int step1 = errorMessageCodes[i] ^ 0xe0;
                            int step2 = (((((step1 & 0xff) >> 7 | step1 << 1) & 0xff ^ i) - 1 ^ 0xcb) + i ^ 0x1e) - i;
                            errorMessage += (char) ((((step2 & 0xff) >> 7 | step2 << 1) & 0xff ^ 0xff) & 0xff);
                        }

                        // Log in Firebase..
                        if (Tools.getUserData() != null) {
                            Bundle params = new Bundle();
                            params.putInt(userIdParam, Tools.getUserData().userId);
                            params.putString(packageParam, gameInfo.packageName);
                            params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
                            params.putString(errorParam, errorMessage);
                            analytics.logEvent(errorEvent, params);
                        }
                        return;
                    }

                    // Make sure you haven't navigated back before continuing..
                    if ((getActivity() != null) && (isAdded())) {
                        // The order is data files, then config files, then the selected apk, then
                        // the installer launch; the first failing step logs its own error, cleans
                        // up and returns.
                        if (!copyDataFiles(extractedPath)) {
                            // Copying data files failed . . .
                            appendLog(ctx.getString(R.string.txtInstallError));
                            appendLog(ctx.getString(R.string.txtInstallStep01Error04));
                            deleteFile(extractedPath);
                            int[] errorMessageCodes = new int[] { 61, 65, 54, 50, 56, 56, 125, 38, 42, 120, 52, 41, 39, 29, 117, 37, 49, 46, 113, 40, 36, 32, 38, 25 };
                            String errorMessage = "";
                            for (int i = 0; i < errorMessageCodes.length; i++) {
                                int step1 = errorMessageCodes[i] + 98;
                                int step2 = ((((step1 & 0xff) >> 1 | step1 << 7) & 0xff) + 253 + i + 129 ^ 0xff) + 1;
                                errorMessage += (char) ((((step2 & 0xff) >> 7 | step2 << 1) & 0xff) - 1 + i & 0xff);
                            }

                            // Log in Firebase..
                            if (Tools.getUserData() != null) {
                                Bundle params = new Bundle();
                                params.putInt(userIdParam, Tools.getUserData().userId);
                                params.putString(packageParam, gameInfo.packageName);
                                params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
                                params.putString(errorParam, errorMessage);
                                analytics.logEvent(errorEvent, params);
                            }
                            return;
                        }

                        if ((getActivity() != null) && (isAdded())) {
                            // Config copying keeps existing .txt files, so a reinstall does not
                            // overwrite user settings.
                            if (!copyExtraFiles(extractedPath)) {
                                appendLog(ctx.getString(R.string.txtInstallError));
                                appendLog(ctx.getString(R.string.txtInstallStep01Error05));
                                deleteFile(extractedPath);
                                int[] errorMessageCodes = new int[] { 234, 233, 44, 171, 169, 43, 215, 174, 47, 27, 167, 238, 110, 242, 217, 232, 41, 168, 111, 104, 46, 28, 110, 105, 106, 236, 167 };
                                String errorMessage = "";
                                for (int i = 0; i < errorMessageCodes.length; i++) {
                                    int step1 = errorMessageCodes[i] + 1;
                                    errorMessage += (char) ((((((step1 << 2 | (step1 & 0xff) >> 6) & 0xff) + 171 ^ 0xff) + 13 ^ i) - i ^ 0xff) - 231 - i & 0xff);
                                }

                                // Log in Firebase..
                                if (Tools.getUserData() != null) {
                                    Bundle params = new Bundle();
                                    params.putInt(userIdParam, Tools.getUserData().userId);
                                    params.putString(packageParam, gameInfo.packageName);
                                    params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
                                    params.putString(errorParam, errorMessage);
                                    analytics.logEvent(errorEvent, params);
                                }
                                return;
                            }

                            // Make sure you haven't navigated back before continuing..
                            if ((getActivity() != null) && (isAdded())) {
                                if (!copySelectedToInstaller(extractedPath)) {
                                    appendLog(ctx.getString(R.string.txtInstallError));
                                    appendLog(ctx.getString(R.string.txtInstallStep01Error06));
                                    deleteFile(extractedPath);
                                    int[] errorMessageCodes = new int[] { 168, 134, 144, 166, 108, 106, 95, 174, 220, 129, 136, 122, 200, 126, 15, 90, 236, 129, 214, 209, 248, 165, 254, 14, 252, 160, 244, 177, 255, 234, 174, 149, 140, 128, 198, 192, 211 };
                                    String errorMessage = "";
                                    for (int i = 0; i < errorMessageCodes.length; i++) {
                                        int step1 = errorMessageCodes[i];
                                        int step2 = ((step1 & 0xff) >> 1 | step1 << 7) & 0xff ^ i;
                                        errorMessage += (char) (((((step2 << 7 | (step2 & 0xff) >> 1) & 0xff) + 205 + i + 1 ^ i) + i ^ i) - 146 & 0xff);
                                    }

                                    // Log in Firebase..
                                    if (Tools.getUserData() != null) {
                                        Bundle params = new Bundle();
                                        params.putInt(userIdParam, Tools.getUserData().userId);
                                        params.putString(packageParam, gameInfo.packageName);
                                        params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
                                        params.putString(errorParam, errorMessage);
                                        analytics.logEvent(errorEvent, params);
                                    }
                                    return;
                                }

                                if ((getActivity() != null) && (isAdded())) {
                                    // This path must match the destination that
                                    // copySelectedToInstaller wrote.
                                    File installerFilePath = new File(EXTERNAL_STORAGE_PATH + "/installer/" + gameInfo.manifestData.mods.get(pos).name);
                                    if (!launchInstaller(installerFilePath)) {
                                        appendLog(ctx.getString(R.string.txtInstallError));
                                        appendLog(ctx.getString(R.string.txtInstallStep01Error07));
                                        deleteFile(extractedPath);
                                        int[] errorMessageCodes = new int[] { 152, 29, 217, 199, 82, 81, 142, 214, 192, 55, 130, 128, 72, 196, 77, 201, 194, 17, 111, 233, 17, 10, 226, 226, 235, 235, 118, 177, 56, 221 };
                                        String errorMessage = "";
                                        for (int i = 0; i < errorMessageCodes.length; i++) {
                                            int step1 = (((errorMessageCodes[i] ^ i) + i ^ 0xf3) - 1 ^ i) - 1;
                                            errorMessage += (char) (((((step1 & 0xff) >> 6 | step1 << 2) & 0xff ^ 0xc9) - 6 ^ i) & 0xff);
                                        }

                                        // Log in Firebase..
                                        if (Tools.getUserData() != null) {
                                            Bundle params = new Bundle();
                                            params.putInt(userIdParam, Tools.getUserData().userId);
                                            params.putString(packageParam, gameInfo.packageName);
                                            params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
                                            params.putString(errorParam, errorMessage);
                                            analytics.logEvent(errorEvent, params);
                                        }
                                        return;
                                    }

                                    if ((getActivity() != null) && (isAdded())) {
                                        // Deleting the extraction directory after the launch does
                                        // not affect the installer, which reads the separate copy
                                        // in the installer directory; that copy stays until the
                                        // next run's deleteInstallerDir.
                                        deleteFile(extractedPath);
                                        // Only the success path turns the finish button into an
                                        // exit button.
                                        enableFinishButton();

                                        int[] successEventCodes = new int[] { 233, 240, 187, 198, 221, 248, 249, 32, 249, 6, 237, 28, 217, 222, 255, 0, 17, 246, 235 };
                                        String successEvent = "";
                                        for (int i = 0; i < successEventCodes.length; i++) {
                                            int step1 = ((successEventCodes[i] - 28 ^ 0xff) + i + 153 + i ^ 0xe7) + 1 ^ i ^ 0xff;
                                            successEvent += (char) ((step1 << 7 | (step1 & 0xff) >> 1) & 0xff & 0xff);
                                        }

                                        // Log in Firebase..
                                        if (Tools.getUserData() != null) {
                                            Bundle params = new Bundle();
                                            params.putInt(userIdParam, Tools.getUserData().userId);
                                            params.putString(packageParam, gameInfo.packageName);
                                            params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
                                            analytics.logEvent(successEvent, params);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Couldn't find the extraction directory . . .
                appendLog(ctx.getString(R.string.txtInstallError));
                appendLog(ctx.getString(R.string.txtInstallStep01Error02));
                int[] errorMessageCodes = new int[] { 202, 188, 205, 233, 227, 219, 186, 253, 9, 211, 11, 51, 27, 56, 62, 70, 20, 63, 105, 121, 104, 47, 133, 153, 125 };
                String errorMessage = "";
                for (int i = 0; i < errorMessageCodes.length; i++) {
                    int step1 = (errorMessageCodes[i] ^ 0xff) + 235 ^ 0x76;
                    int step2 = ((step1 << 5 | (step1 & 0xff) >> 3) & 0xff) - i;
                    int step3 = ((step2 << 4 | (step2 & 0xff) >> 4) & 0xff) - 222;
                    errorMessage += (char) (((((step3 & 0xff) >> 1 | step3 << 7) & 0xff) - 1 ^ i) & 0xff);
                }

                // Log in Firebase..
                if (Tools.getUserData() != null) {
                    Bundle params = new Bundle();
                    params.putInt(userIdParam, Tools.getUserData().userId);
                    params.putString(packageParam, gameInfo.packageName);
                    params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
                    params.putString(errorParam, errorMessage);
                    analytics.logEvent(errorEvent, params);
                }
            }
        } else {
            // No files to extract
            Context ctx = AppStub.getAppContext();
            appendLog(ctx.getString(R.string.txtInstallError));
            appendLog(ctx.getString(R.string.txtInstallStep01Error01));

            int[] errorMessageCodes = new int[] { 90, 188, 134, 168, 250, 252, 116, 32, 2, 2, 142, 177, 250, 156, 70, 190, 250, 156, 62, 144, 0, 221, 78, 25, 171 };
            String errorMessage = "";
            for (int i = 0; i < errorMessageCodes.length; i++) {
                int step1 = ((errorMessageCodes[i] - 1 - i ^ 0xf7) + i ^ 0x37) - 166;
                int step2 = ((step1 & 0xff) >> 1 | step1 << 7) & 0xff ^ 0x60;
                errorMessage += (char) (((step2 << 6 | (step2 & 0xff) >> 2) & 0xff) - i & 0xff);
            }

            // Log in Firebase..
            if (Tools.getUserData() != null) {
                Bundle params = new Bundle();
                params.putInt(userIdParam, Tools.getUserData().userId);
                params.putString(packageParam, gameInfo.packageName);
                params.putString(fileParam, gameInfo.manifestData.mods.get(pos).name);
                params.putString(errorParam, errorMessage);
                analytics.logEvent(errorEvent, params);
            }
        }
    }

    /**
     *  Attempt to launch the package installer.
     */
    private boolean launchInstaller(File installApkPath) {
        // Returns false only when the apk file is missing; a startActivity failure would propagate
        // as an exception instead.
        Context ctx = AppStub.getAppContext();
        Resources r = ctx.getResources();
        appendLog(r.getString(R.string.txtInstallStep07Part01));

        if (installApkPath.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri apkUri = FileProvider.getUriForFile(AppStub.getAppContext(),
                        AppStub.getAppContext().getPackageName() + ".fileProvider",
                        installApkPath);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(Uri.fromFile(installApkPath), "application/vnd.android.package-archive");
                // Before N the plain file URI is used.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Started from the fragment, so the fragment must still be attached, which
            // runInstallation checked just before calling.
            startActivity(intent);
        } else {
            return false;
        }

        return true;
    }

    /**
     *  Create a new installation fragment and return the instance.
     */
    public static InstallFragment newInstance() {
        return new InstallFragment();
    }

    /**
     *  Append a string to the TextView log.
     */
    private void appendLog(final String message) {
        // Messages sent after the fragment detaches are dropped instead of touching a view that is
        // gone.
        if (!isAdded()) {
            return;
        }

        final InstallFragment fragment = this;
        if ((getActivity() != null)) {
            // From the worker thread this posts to the main looper, so lines appear in the order
            // they were sent. From onProgressUpdate, which already runs on the UI thread,
            // runOnUiThread runs the append at once.
            getActivity().runOnUiThread(() -> {
                fragment.logView.append(message + LINE_SEPARATOR);
                fragment.scrollLogToEnd();
            });
        }
    }

    /**
     * Scrolls the log so that its last lines are visible.
     */
    private void scrollLogToEnd() {
        // Posted so the line count includes the text just appended after the view updates its
        // layout. With 12 lines of 40 px, y becomes (12 - 5) × 40 = 280, which leaves the last
        // five lines in view. Five lines or fewer cause no scroll.
        this.logView.post(() -> {
            if (logView.getLineCount() > 5) {
                logView.scrollTo(0, (logView.getLineCount() - 5) * logView.getLineHeight());
            }
        });
    }

    /**
     * An AsyncTask class used for unzipping the game installation.
     */
    public class UnzipTask extends AsyncTask<Void, ProgressUpdate, Boolean> {

        private String zipPath;
        private String destDirPath;
        /**
         * Counts only listed entries actually written, not every entry in the zip.
         */
        private int extractedCount = 0;
        private ArrayList<String> entryNames;
        private Semaphore doneSignal;

        /**
         * Create a new UnzipTask.
         */
        public UnzipTask(String zipPath, String destDirPath, ArrayList<String> entryNames, final Semaphore doneSignal) {
            this.zipPath = zipPath;
            this.destDirPath = destDirPath;
            this.doneSignal = doneSignal;
            this.entryNames = entryNames;
        }

        /**
         * Creates a directory in the destDirPath from the supplied filePathDestDir string.
         */
        private void createDirectory(String filePathDestDir) {
            // Directory entries whose path escapes the destination are silently skipped, while
            // escaping file entries abort the whole task.
            File fileDirDest = new File(destDirPath + "/" + filePathDestDir);
            if (!isWithin(new File(destDirPath), fileDirDest)) {
                return;
            }
            if (!fileDirDest.isDirectory()) {
                fileDirDest.mkdirs();
            }
        }

        /**
         * Do the work to extract the listed entries of the archive into the device's storage.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Try-with-resources closes both streams on success and on every exception.
            try (FileInputStream fileInputStream = new FileInputStream(zipPath);
                 ZipInputStream zipInputStream = new ZipInputStream(fileInputStream)) {
                ZipEntry zipEntry = null;

                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    // Every directory entry is created, whether or not it appears in the list.
                    if (zipEntry.isDirectory()) {
                        createDirectory(zipEntry.getName());
                        continue;
                    }

                    // Matching is exact and case-sensitive, so manifest names must equal zip entry
                    // names, including the forward slashes the zip uses.
                    if (!entryNames.contains(zipEntry.getName())) {
                        continue;
                    }

                    File outFile = new File(destDirPath + "/" + zipEntry.getName());
                    // Throwing ends the loop; the outer catch turns it into a false result.
                    if (!isWithin(new File(destDirPath), outFile)) {
                        throw new IOException("Invalid entry path: " + zipEntry.getName());
                    }
                    // Parent directories are created here because a file entry may come before its
                    // directory entry, or have none at all.
                    outFile.getParentFile().mkdirs();

                    try (FileOutputStream fout = new FileOutputStream(outFile);
                         BufferedOutputStream bufout = new BufferedOutputStream(fout)) {
                        byte[] buffer = new byte[1024];
                        int read = 0;
                        // On a ZipInputStream, read returns -1 at the end of the current entry,
                        // not the end of the archive, so only this entry is copied.
                        while ((read = zipInputStream.read(buffer)) != -1) {
                            bufout.write(buffer, 0, read);
                        }

                        bufout.flush();
                    }
                    ++extractedCount;
                    ProgressUpdate progress = new ProgressUpdate();
                    progress.completedCount = extractedCount;
                    publishProgress(progress);


                }

            } catch (Exception e) {
                Timber.e(e, "Decompress()-> unzip");

                return false;
            }

            return true;
        }

        /**
         * Signals the waiting installation thread that unzipping has finished.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Release comes after the result is set, so the waiting thread's get returns at once.
            doneSignal.release();
        }

        /**
         * As the unzipping progresses, the percentage should be reflected in the log to the user.
         */
        @Override
        protected void onProgressUpdate(ProgressUpdate... values) {
            super.onProgressUpdate(values);
            Context ctx = AppStub.getAppContext();
            Resources r = ctx.getResources();
            // The percentage is written entries divided by listed names: 2 of 3 gives 66.67.
            // Listed names missing from the zip are never counted, so the last value can stay
            // below 100.
            appendLog(r.getString(R.string.txtInstallStep03Part03) + String.format(Locale.getDefault(), "%.2f", ((float) values[0].completedCount / (float) entryNames.size()) * 100.0f) + "%");
        }
    }

    /**
     * Holds the running count passed from doInBackground to onProgressUpdate.
     */
    public class ProgressUpdate {
        public int completedCount;
    }

    /**
     * Gets the analytics instance when the fragment is attached.
     */
    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        // The analytics instance is set here, before onCreate, which already uses it.
        analytics = FirebaseAnalytics.getInstance(c);
    }

    /**
     * Reads the game info from the fragment's arguments and logs it to analytics.
     */
    @SuppressLint("InvalidAnalyticsName")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps gameInfo and the running task with the fragment across
        // configuration changes, instead of rebuilding them from arguments.
        setRetainInstance(true);
        // The argument key is built from an integer table in the same way as the analytics names.
        int[] argumentKeyCodes = new int[] { 65, 196, 195, 199, 71, 135, 216, 131, 208 };
        String argumentKey = "";
        for (int i = 0; i < argumentKeyCodes.length; i++) {
            int step1 = (((argumentKeyCodes[i] - 1 ^ 0xff ^ i) - 181 ^ i) + 28 ^ 0xff) - i ^ i;
            argumentKey += (char) (((step1 & 0xff) >> 6 | step1 << 2) & 0xff & 0xff);
        }

        try {
            Gson gson = new Gson();
            // Only JsonSyntaxException is caught; on malformed JSON the method returns before
            // logging, leaving gameInfo unset.
            String ApkInfo = getArguments().getString(argumentKey);
            Type Apk = new TypeToken<GameInfo>(){}.getType();
            gameInfo = gson.fromJson(ApkInfo, Apk);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }

        int[] userIdParamCodes = new int[] { 34527, 18140, 1747, 34524, 1750, 50901, 18128 };
        String userIdParam = "";
        for (int i = 0; i < userIdParamCodes.length; i++) {
            int step1 = (userIdParamCodes[i] ^ 0xfb8) - 56226;
            userIdParam += (char) ((((((step1 & 0xffff) >> 14 | step1 << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ i) + 63968 & 0xffff);
        }

        int[] packageParamCodes = new int[] { 211, 155, 24, 23, 158, 28, 159, 16, 91, 147, 153, 146 };
        String packageParam = "";
        for (int i = 0; i < packageParamCodes.length; i++) {
            int step1 = (packageParamCodes[i] ^ i ^ 0x9f ^ 0xff) + 157 ^ 0xb5;
            packageParam += (char) ((((((step1 & 0xff) >> 6 | step1 << 2) & 0xff) + 191 ^ 0xff) + 230 ^ 0xff) & 0xff);
        }

        // The creation event name comes from its own table; the event carries only the user id and
        // package name.
        int[] createEventCodes = new int[] { 192, 62, 207, 63, 193, 85, 193, 61, 180, 58, 195, 65, 189, 89, 207, 70, 190, 69, 201, 80, 183, 41, 166, 66, 187, 58, 197, 55, 175, 63, 183, 50, 158, 20, 176 };
        String createEvent = "";
        for (int i = 0; i < createEventCodes.length; i++) {
            int step1 = createEventCodes[i];
            int step2 = ((((step1 & 0xff) >> 7 | step1 << 1) & 0xff) + i - 1 ^ i) + 155 ^ i;
            int step3 = (step2 << 5 | (step2 & 0xff) >> 3) & 0xff ^ 0xff;
            createEvent += (char) (((step3 << 2 | (step3 & 0xff) >> 6) & 0xff) + 1 & 0xff);
        }

        if (Tools.getUserData() != null) {
            Bundle params = new Bundle();
            params.putInt(userIdParam, Tools.getUserData().userId);
            params.putString(packageParam, gameInfo.packageName);
            analytics.logEvent(createEvent, params);
        }

    }

    /**
     *  An Android lifecycle method for creating the new view for the fragment.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_install_game_installation, container, false);

        TextView gameName = rootView.findViewById(R.id.installerTitleTextView);
        gameName.setText(gameInfo.name);

        // The finish button lives in the activity layout, so requireNonNull throws if the fragment
        // is not attached to an activity.
        finishButton = Objects.requireNonNull(getActivity()).findViewById(R.id.installFinishBtn);
        // Each tap starts a new worker thread for runInstallation; the run itself disables the
        // button through a posted UI update.
        finishButton.setOnClickListener(view -> {
            Thread thread = new Thread(() -> runInstallation());
            thread.start();
        });

        logView = rootView.findViewById(R.id.installerInfoEditText);
        // TYPE_NULL keeps the soft keyboard from opening, so the log cannot be typed into.
        logView.setInputType(InputType.TYPE_NULL);
        logView.setSingleLine(false);
        // While a finger is down on the log, the parent is told not to intercept the touch, so the
        // log scrolls instead of the enclosing container; ACTION_UP gives control back. Returning
        // false lets the view handle the event as usual.
        logView.setOnTouchListener((v, event) -> {
            if (v.getId() == R.id.installerInfoEditText) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }

            return false;
        });
        logView.setText(R.string.txtInstallerReady);
        logView.append(LINE_SEPARATOR);
        logView.append(LINE_SEPARATOR);
        scrollLogToEnd();

        ImageView iconView = rootView.findViewById(R.id.installIconImageView);
        Tools.loadImage(rootView.getContext(), iconView, gameInfo.iconLink);


        // Builds display names in the same order as mods, so a spinner position is also a mods
        // index.
        ArrayList<String> spinnerArray = new ArrayList<String>();
        for (ModInfo mi : gameInfo.manifestData.mods) {
            String niceName = mi.name;
            // The cleanup strips the package name, the version, underscores and ".apk". For
            // package com.x.game and version 1.2, "com.x.game_1.2_mod.apk" becomes "__mod.apk",
            // then "__Mod.apk", then "  Mod", and after trim "Mod".
            niceName = niceName.replace(gameInfo.packageName, "");
            niceName = niceName.replace(gameInfo.versionString, "");
            niceName = niceName.replace("_mod", "_Mod");
            niceName = niceName.replace("_", " ");
            niceName = niceName.replace(".apk", "");
            niceName = niceName.trim();
            // The first letter is capitalized unless the name is empty or starts with a digit.
            if (!niceName.isEmpty() && !Character.isDigit(niceName.charAt(0))) {
                niceName = niceName.substring(0, 1).toUpperCase() + niceName.substring(1);
            }
            spinnerArray.add(niceName);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(rootView.getContext(), android.R.layout.simple_list_item_1, spinnerArray);
        installSpinner = rootView.findViewById(R.id.installationSpinner);
        installSpinner.setAdapter(adapter);


        return rootView;
    }
}
