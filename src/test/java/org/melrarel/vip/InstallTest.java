/*
 * Robolectric tests of the install wizard, InstallGameActivity, from the review step through
 * download to unpacking. wizard() opens it from the menu icon of a row in All games, optionally
 * rewriting each JSON extra first, and keeps the ActivityController in wizardController for
 * lifecycle steps. Download tests drive the ShadowDownloadManager request's status and sizes and
 * send ACTION_DOWNLOAD_COMPLETE broadcasts with its id. Install tests put a zip where the app
 * keeps it, so the download step finds it cached and Next leads to unpacking. game() reads entries
 * from the cached catalogue and fetch() reads portal URLs.
 */
package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.melrarel.vip.fragments.InstallReviewFragment;
import org.melrarel.vip.storage.StoragePaths;
import org.melrarel.vip.util.Tools;
import org.melrarel.vip.view.activities.InstallGameActivity;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InstallTest extends AppTest {

    /**
     * resource_id of Sky Racer, at position 1 of All games.
     */
    private static final int SKY_RACER = 101;

    /**
     * Set by each wizard(...) call, so tests can pause, stop and restart the wizard.
     */
    private ActivityController<InstallGameActivity> wizardController;

    @Test
    public void reviewShowsTheGame() {
        InstallGameActivity wizard = wizard(1, null);

        assertEquals("Sky Racer", text(wizard, R.id.installReviewTitleTextView));
        // Version name, then the version code in parentheses.
        assertEquals("1.4.2 - (42)", text(wizard, R.id.installReviewVerTextView));
        // The size shown is manifest_data.zip_size formatted with Tools.formatSize.
        assertEquals(Tools.formatSize(game(SKY_RACER).getAsJsonObject("manifest_data").get("zip_size").getAsLong()),
                text(wizard, R.id.installReviewSizeTextView));
        await("the icon", ((ImageView) wizard.findViewById(R.id.reviewIconImageView))::getDrawable);
    }

    @Test
    public void reviewOfAGameWithoutManifest() {
        // Every extra loses its manifest_data, so there is no size to show.
        InstallGameActivity wizard = wizard(1, game -> game.remove("manifest_data"));

        assertEquals(wizard.getString(R.string.txtSizeNA), text(wizard, R.id.installReviewSizeTextView));
    }

    @Test
    public void reviewOfAGameThatCannotBeReadStaysEmpty() {
        InstallGameActivity wizard = wizard(1, null);
        Bundle arguments = new Bundle();
        // Each extra becomes "{", which is not valid JSON, in a new argument bundle for a fresh
        // review fragment.
        for (String key : wizard.getIntent().getExtras().keySet()) {
            arguments.putString(key, "{");
        }
        Fragment review = new InstallReviewFragment();
        review.setArguments(arguments);

        // commitNow runs the transaction at once, so the fragment's view is in place for the
        // check.
        wizard.getSupportFragmentManager().beginTransaction().replace(R.id.contentLayout, review).commitNow();
        assertEquals("", text(wizard, R.id.installReviewTitleTextView));
    }

    @Test
    public void downloadIsEnqueuedAndReportedWhenDone() throws IOException, InterruptedException {
        InstallGameActivity wizard = wizard(1, null);
        startDownload(wizard);

        // Waits for exactly one request and gives its id.
        long id = requestedDownload();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
        assertEquals(game(SKY_RACER).get("download_link").getAsString(), request.getUri().toString());
        File zip = new File(request.getDestination().getPath());
        // The destination must be the path zipFile derives from the game.
        assertEquals(zipFile(game(SKY_RACER)), zip);

        // The real zip from the portal is written where the download manager would put it.
        byte[] bytes = fetch(request.getUri().toString());
        Files.write(zip.toPath(), bytes);
        request.setBytesSoFar(bytes.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The shadow's cursor reads the request live, column by column: the app's poller must see the bytes first.
        Thread.sleep(100);
        // With the total equal to the bytes so far, the progress bar reaches 100.
        request.setTotalSize(bytes.length);
        await("the progress", () -> ((ProgressBar) wizard.findViewById(R.id.installDownloadProgressBar)).getProgress() == 100);
        // The completion broadcast carries the request id, so the app can tell it is its download.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        await("the Next button", () -> wizard.findViewById(R.id.installNextBtn).getVisibility() == View.VISIBLE);
        // The portal fake records a download report as "<user>:<resource_id>".
        await("the download report", () -> portal.downloads().contains("alice:101"));
    }

    @Test
    public void failedDownloadOffersRetry() {
        InstallGameActivity wizard = wizard(1, null);
        startDownload(wizard);
        long id = requestedDownload();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));

        request.setStatus(DownloadManager.STATUS_FAILED); // before the portal gave the size

        await("Retry", () -> wizard.getString(R.string.txtDownloadRetry).equals(text(wizard, R.id.btnStartDownload)));
        // The Retry button must be enabled again.
        assertTrue(wizard.findViewById(R.id.btnStartDownload).isEnabled());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idle the main looper so the broadcast is handled before the status text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wizard.getString(R.string.txtDownloadFailed), text(wizard, R.id.dlStatusTextView));

        pause();
        wizard.findViewById(R.id.btnStartDownload).performClick();
        // requestedDownload waits for a count of exactly one and returns the lowest id present, so
        // this is the Retry's id only once the failed request is gone from the download manager.
        long retryId = requestedDownload();
        ShadowDownloadManager.ShadowRequest retry = shadowOf(downloads().getRequest(retryId));
        // The user leaves the app and comes back while the Retry's download is under way.
        wizardController.pause().stop().restart().start().resume();
        retry.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // A successful status with a total of 1000 completes the Retry.
        retry.setTotalSize(1000);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, retryId));
        await("the Next button", () -> wizard.findViewById(R.id.installNextBtn).getVisibility() == View.VISIBLE);
        await("the download report", () -> portal.downloads().contains("alice:101"));
        settle();
        // After the restart and after settling, the download was reported exactly once.
        assertEquals(List.of("alice:101"), portal.downloads());
    }

    @Test
    public void cachedZipThatDoesNotMatchIsDeletedAndDownloaded() throws IOException {
        MainNavigationActivity main = signIn("alice", "wonderland");
        File zip = zipFile(game(SKY_RACER));
        // All-zero bytes of exactly zip_size: the size matches but the content does not.
        byte[] wrong = new byte[game(SKY_RACER).getAsJsonObject("manifest_data").get("zip_size").getAsInt()];
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), wrong);
        InstallGameActivity wizard = wizard(main, 1, null);
        startDownload(wizard);

        requestedDownload();
        // The mismatching file is deleted once the new download is requested.
        assertFalse(zip.exists());
    }

    @Test
    public void tooLittleSpaceStopsTheDownload() {
        InstallGameActivity wizard = wizard(1, null);
        // The stats are registered for the external storage path with 1000 blocks, none free and
        // none available, so 0 bytes are available.
        ShadowStatFs.registerStats(StoragePaths.EXTERNAL_STORAGE_PATH, 1000, 0, 0);
        startDownload(wizard);

        long size = game(SKY_RACER).getAsJsonObject("manifest_data").get("zip_size").getAsLong();
        // The expected message gives 0 bytes available against the zip's size, both formatted with
        // Tools.formatBinarySize.
        String message = wizard.getString(R.string.txtDiskSpaceDownloadFailure, Tools.formatBinarySize(0),
                Tools.formatBinarySize(size));
        await("the space message", () -> message.equals(text(wizard, R.id.dlStatusTextView)));
        assertTrue(wizard.findViewById(R.id.btnStartDownload).isEnabled());
    }

    @Test
    public void backDuringTheDownloadAsksFirst() {
        InstallGameActivity wizard = wizard(1, null);
        startDownload(wizard);
        requestedDownload();

        // A back press is a down event then an up event.
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The wizard stays open until the dialog is confirmed.
        assertFalse(wizard.isFinishing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.txtExitCancelsDownload), dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void installUnpacksTheListedFilesAndStartsThePackageInstaller() throws IOException {
        MainNavigationActivity main = signIn("alice", "wonderland");
        // The portal's zip is already in place, so the download step finds it cached.
        downloaded(game(SKY_RACER));
        // A file already present at a config path, to show the install keeps the user's copy.
        File settings = new File(StoragePaths.EXTERNAL_STORAGE_PATH, "SkyRacer/settings.txt");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        InstallGameActivity wizard = installStep(wizard(main, 1, null));
        Spinner apks = wizard.findViewById(R.id.installationSpinner);
        // The spinner lists the zip's APK variants; position 1 picks Nitro Mod.
        assertEquals("Mod", apks.getItemAtPosition(0));
        assertEquals("Nitro Mod", apks.getItemAtPosition(1));
        apks.setSelection(1);

        wizard.findViewById(R.id.installFinishBtn).performClick();
        await("Exit", () -> wizard.getString(R.string.txtBtnExit).equals(text(wizard, R.id.installFinishBtn)));

        String storage = StoragePaths.EXTERNAL_STORAGE_PATH;
        // The expansion file is unpacked into Android/obb/<package>.
        assertEquals("DATA Android/obb/com.example.skyracer/main.42.com.example.skyracer.obb",
                read(storage + "/Android/obb/com.example.skyracer/main.42.com.example.skyracer.obb"));
        assertEquals("mine", read(settings.getPath()));
        // A config file not already present is written from the zip.
        assertEquals("CONFIG SkyRacer/tracks.dat", read(storage + "/SkyRacer/tracks.dat"));
        // Only the chosen variant's APK lands in the installer folder.
        assertEquals(List.of("com.example.skyracer_1.4.2_nitro_mod.apk"), List.of(new File(storage, "installer").list()));
        Intent installer = nextActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is handed over through the app's file provider as a content URI with read
        // permission granted.
        assertEquals("content", installer.getData().getScheme());
        assertEquals("org.melrarel.vip.fileProvider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        pause();
        // Once the install is done, the finish button reads Exit and returns to the main screen
        // with isInstaller set to 1.
        wizard.findViewById(R.id.installFinishBtn).performClick();
        Intent exit = nextActivity();
        assertEquals(MainNavigationActivity.class.getName(), exit.getComponent().getClassName());
        assertEquals(1, exit.getIntExtra("isInstaller", 0));
    }

    @Test
    public void missingZipEndsWithTheErrorLines() throws IOException {
        MainNavigationActivity main = signIn("alice", "wonderland");
        File zip = downloaded(game(SKY_RACER));
        InstallGameActivity wizard = installStep(wizard(main, 1, null));
        // The zip is deleted after the download step found it, so unpacking cannot open it.
        zip.delete();

        wizard.findViewById(R.id.installFinishBtn).performClick();

        awaitErrorLines(wizard);
    }

    @Test
    public void zipEntriesOutsideTheFolderAreNotWritten() throws IOException {
        MainNavigationActivity main = signIn("alice", "wonderland");
        JsonObject game = game(SKY_RACER);
        String mod = "com.example.skyracer_1.4.2_mod.apk";
        File zip = zipFile(game);
        zip.getParentFile().mkdirs();
        // The zip holds the mod APK and two entries whose names climb out with "../".
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : List.of(mod, "../unlisted.txt", "../escape.txt")) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The manifest drops its expansion, lists "../escape.txt" as config, and takes this zip's
        // size and MD5 so the cache check accepts it.
        InstallGameActivity wizard = installStep(wizard(main, 1, changed -> {
            JsonObject manifest = changed.getAsJsonObject("manifest_data");
            manifest.remove("expansion");
            manifest.add("config", JsonParser.parseString("[{\"file\": \"../escape.txt\"}]"));
            manifest.addProperty("zip_size", zip.length());
            manifest.addProperty("zip_md5", Tools.computeFileMd5(zip.getPath()));
        }));

        wizard.findViewById(R.id.installFinishBtn).performClick();

        awaitErrorLines(wizard);
        // Neither the unlisted entry nor the listed "../" entry is written to the storage root.
        assertFalse(new File(StoragePaths.EXTERNAL_STORAGE_PATH, "unlisted.txt").exists());
        assertFalse(new File(StoragePaths.EXTERNAL_STORAGE_PATH, "escape.txt").exists());
    }

    /** Takes the wizard past the download step, with the game's zip already in place. */
    private static InstallGameActivity installStep(InstallGameActivity wizard) {
        startDownload(wizard);
        // Wait until the status reports the cached zip before pressing Next.
        await("the zip in place", () -> wizard.getString(R.string.txtDownCacheFound).equals(text(wizard, R.id.dlStatusTextView)));
        wizard.findViewById(R.id.installNextBtn).performClick();
        // Idle so the unpacking step's views are in place.
        shadowOf(Looper.getMainLooper()).idle();
        return wizard;
    }

    private static void awaitErrorLines(InstallGameActivity wizard) {
        // The error line and the step's error joined by the line separator; the log is matched
        // with contains because it can hold more lines.
        String log = wizard.getString(R.string.txtInstallError) + StoragePaths.LINE_SEPARATOR
                + wizard.getString(R.string.txtInstallStep01Error03);
        await("the error lines", () -> text(wizard, R.id.installerInfoEditText).contains(log));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /** Opens the install wizard from the All games list's menu for the game at position. */
    private InstallGameActivity wizard(int position, Consumer<JsonObject> change) {
        return wizard(signIn("alice", "wonderland"), position, change);
    }

    /**
     * Every extra of the wizard intent must be a JSON object string, since change is applied to
     * each after parsing.
     */
    private InstallGameActivity wizard(MainNavigationActivity main, int position, Consumer<JsonObject> change) {
        openScreen(main, R.string.txtMenuAllGames);
        RecyclerView list = main.findViewById(R.id.recyclerViewGames);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menuImageView).performClick();
        Intent intent = nextActivity();
        assertEquals(InstallGameActivity.class.getName(), intent.getComponent().getClassName());
        if (change != null) {
            for (String key : intent.getExtras().keySet()) {
                JsonObject game = JsonParser.parseString(intent.getStringExtra(key)).getAsJsonObject();
                change.accept(game);
                intent.putExtra(key, game.toString());
            }
        }
        // setup() takes the activity through create, start, resume and visible.
        wizardController = Robolectric.buildActivity(InstallGameActivity.class, intent).setup();
        return wizardController.get();
    }

    /** Goes on to the download step and presses Start Download. */
    private static void startDownload(InstallGameActivity wizard) {
        wizard.findViewById(R.id.installNextBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.btnStartDownload).performClick();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The id of the one download the app asked the download service for. */
    private long requestedDownload() {
        ShadowDownloadManager downloads = downloads();
        await("the download request", () -> downloads.getRequestCount() == 1);
        // Ids 0 to 99 are scanned and the first present one is returned.
        for (long id = 0; id < 100; id++) {
            if (downloads.getRequest(id) != null) {
                return id;
            }
        }
        throw new AssertionError("no download");
    }

    /** The game as the app's cached catalogue holds it. */
    private static JsonObject game(int resourceId) {
        // The catalogue is a JSON array; the entry is picked by its resource_id.
        for (var game : JsonParser.parseString(Tools.readCachedGames()).getAsJsonArray()) {
            if (game.getAsJsonObject().get("resource_id").getAsInt() == resourceId) {
                return game.getAsJsonObject();
            }
        }
        throw new AssertionError(resourceId);
    }

    /** Puts the game's zip from the portal where the app keeps it, as a finished download does. */
    private static File downloaded(JsonObject game) throws IOException {
        File zip = zipFile(game);
        zip.getParentFile().mkdirs();
        Files.write(zip.toPath(), fetch(game.get("download_link").getAsString()));
        return zip;
    }

    /** Where the app keeps the game's downloaded zip. */
    private static File zipFile(JsonObject game) {
        String link = game.get("download_link").getAsString();
        // The zip path is EXTERNAL_FILES_PATH/zips/<package_name>/<last path segment of
        // download_link>; for example, a link ending in "/sky.zip" for com.example.skyracer gives
        // zips/com.example.skyracer/sky.zip.
        return new File(StoragePaths.EXTERNAL_FILES_PATH + "/zips/" + game.get("package_name").getAsString() + "/"
                + link.substring(link.lastIndexOf('/') + 1));
    }

    private static byte[] fetch(String url) throws IOException {
        // Reads the whole body that the URL returns.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
