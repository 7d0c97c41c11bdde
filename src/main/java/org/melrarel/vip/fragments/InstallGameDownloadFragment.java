package org.melrarel.vip.fragments;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.R;
import org.melrarel.vip.b.ErrorCallback;
import org.melrarel.vip.c.GameInfo;
import org.melrarel.vip.service.AccountApiService;
import org.melrarel.vip.util.Tools;
import org.json.JSONObject;

/**
 * 下载安装游戏界面
 */
public class InstallGameDownloadFragment extends Fragment {

    private GameInfo appInfo;
    private boolean downloading;
    /**
     * Set when a finish event is logged for the current download. The receiver, the polling thread
     * and onResume each check and set it in one step (compareAndSet), so the first of them to see
     * a final status reports and the others stay silent. Reset in onCreateView and when a new download is enqueued.
     */
    private final AtomicBoolean completionReported = new AtomicBoolean();
    private View rootView;
    /**
     * Id returned by DownloadManager.enqueue. 0 means nothing has been enqueued yet, which
     * onResume relies on.
     */
    private long downloadId;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Captured before any failure path turns the status text red, so updateProgress can restore
     * the original color.
     */
    private int defaultTextColor;
    private Button downloadButton;
    private MaterialDialog loadingDialog;
    private FirebaseAnalytics analytics;
    /**
     * Time of the last accepted click, in elapsedRealtime milliseconds, for the one-second click
     * guard.
     */
    private long lastClickTime = 0;

    /**
     * 广播接收器
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        // Registered in onStart and unregistered in onStop, so completions while the fragment is
        // stopped are missed here. onResume re-checks the status to cover that gap.
        @Override
        @SuppressLint("InvalidAnalyticsName")
        public void onReceive(Context context, Intent intent) {
            //验证下载任务是否已完成
            long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Every finished download on the device is broadcast. Only the id this fragment
            // enqueued is handled. A missing extra reads as -1, which never matches.
            if (downloadId == extraDownloadId) {
                int[] userKeyCodes = {65, 120, 82, 57, 126, 250, 31};
                String eventName = "";
                String userKey = "";
                for (int i = 0; i < 7; i++) {
                    int x = userKeyCodes[i] - 116;
                    int y = (((x & 0xff) >> 3 | x << 5) & 0xff ^ 0x62) - 36 - i;
                    userKey = userKey + (char) ((((((y & 0xff) >> 1 | y << 7) & 0xff) - 1 ^ 0x16) - i ^ 0xb9) & 0xff);
                }
                int[] resourceKeyCodes = {232, 251, 229, 1, 227, 230, 245, 243, 197, 255, 250};
                String resourceKey = "";
                for (int i = 0; i < 11; i++) {
                    resourceKey = resourceKey + (char) (((((resourceKeyCodes[i] ^ 0xff ^ i) + 1 ^ 0xff) + i - 230 ^ 0xff) + 31 ^ 0xff ^ 0x90) & 0xff);
                }
                int[] packageKeyCodes = {28, 162, 14, 203, 182, 98, 14, 154, 207, 66, 28, 90};
                String packageKey = "";
                for (int i = 0; i < 12; i++) {
                    int x = (packageKeyCodes[i] ^ 0xff ^ 0xc1) + 244;
                    int y = (((x & 0xff) >> 2 | x << 6) & 0xff ^ 0xff) + 135 ^ 0x4c ^ i;
                    packageKey = packageKey + (char) (((y << 7 | (y & 0xff) >> 1) & 0xff) + 202 & 0xff);
                }
                int[] successKeyCodes = {88, 155, 88, 83, 150, 87, 82};
                String successKey = "";
                for (int i = 0; i < 7; i++) {
                    int x = successKeyCodes[i] - i ^ 0xff;
                    int y = (((x & 0xff) >> 1 | x << 7) & 0xff ^ 0x51) - 1 - i + 1;
                    successKey = successKey + (char) ((((y & 0xff) >> 4 | y << 4) & 0xff ^ 0xff ^ 0xa4) & 0xff);
                }
                int[] eventNameCodes = {118, 38, 246, 38, 55, 86, 65, 150, 70, 247, 246, 22, 70, 166, 150, 65, 167, 102, 215, 151,
                        102, 55, 135};
                for (int i = 0; i < 23; i++) {
                    int x = ((eventNameCodes[i] + 1 ^ 0x67) + 105 ^ 0xff ^ 0x44 ^ 0xff ^ 0x89) - 142;
                    eventName = eventName + (char) ((((x & 0xff) >> 4 | x << 4) & 0xff ^ 4) & 0xff);
                }

                DownloadManager.Query downloadQuery = new DownloadManager.Query();
                downloadQuery.setFilterById(downloadId);
                DownloadManager dlManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor cursor = dlManager.query(downloadQuery);
                // An empty cursor means the download id is no longer known to DownloadManager, for
                // example after it was removed. That case is shown as a failure.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false;

                        //下载成功时发送事件
                        if (completionReported.compareAndSet(false, true)) {
                            // The event is logged only when user data is present, but
                            // completionReported is still set, so no later path logs it either.
                            if (Tools.getUserData() != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(userKey, Tools.getUserData().userId);
                                bundle.putInt(resourceKey, appInfo.resourceId);
                                bundle.putString(packageKey, appInfo.packageName);
                                bundle.putBoolean(successKey, true);
                                analytics.logEvent(eventName, bundle);
                            }

                            // The install request is sent only on success, and on its own thread
                            // because sendInstallRequest does network work.
                            new Thread(() -> sendInstallRequest()).start();
                        }

                        // The fragment may already be detached when the broadcast arrives. There
                        // is then no activity to post UI work to.
                        if (getActivity() == null) {
                            cursor.close();
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            showNextButton();
                        });
                        Toast.makeText(rootView.getContext(), "Download Completed", Toast.LENGTH_SHORT).show();
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        downloading = false;

                        //下载失败时发送事件
                        if (completionReported.compareAndSet(false, true)) {
                            if (Tools.getUserData() != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(userKey, Tools.getUserData().userId);
                                bundle.putInt(resourceKey, appInfo.resourceId);
                                bundle.putString(packageKey, appInfo.packageName);
                                bundle.putBoolean(successKey, false);
                                analytics.logEvent(eventName, bundle);
                            }
                        }
                        if (getActivity() == null) {
                            cursor.close();
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            // Removing the entry also drops the partial file, so a retry starts a
                            // fresh download.
                            dlManager.remove(downloadId);

                            statusText.setText(getString(R.string.txtDownloadFailed));
                            statusText.setTextColor(rootView.getResources().getColor(R.color.md_red_900));
                            downloadButton.setEnabled(true);
                            downloadButton.setText(getString(R.string.txtDownloadRetry));
                        });
                    }
                } else {
                    // No runOnUiThread here. A receiver registered without a handler already runs
                    // on the main thread.
                    downloading = false;

                    statusText.setText(getString(R.string.txtDownloadFailed));
                    statusText.setTextColor(rootView.getResources().getColor(R.color.md_red_900));
                    downloadButton.setEnabled(true);
                    downloadButton.setText(getString(R.string.txtDownloadRetry));
                }
                cursor.close();
            }
        }
    };

    /**
     * Runs on a worker thread started by the click handler, so every view change is posted with
     * runOnUiThread. Three outcomes are possible: a cached zip is reused, the download stops for
     * lack of space, or a new download is enqueued and polled.
     */
    @SuppressLint("InvalidAnalyticsName")
    private void startDownload() {
        String zipName = Tools.getUrlPath(appInfo.downloadLink);
        File zipFile = Tools.getZipFile(appInfo.packageName, zipName);

        int[] userKeyCodes = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        String userKey = "";
        for (int i = 0; i < 7; i++) {
            int x = (userKeyCodes[i] ^ 0xfb8) - 56226;
            userKey = userKey + (char) ((((((x & 0xffff) >> 14 | x << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ i)
                    + 63968 & 0xffff);
        }
        int[] resourceKeyCodes = {23, 191, 1, 138, 202, 48, 27, 229, 165, 103, 31};
        String resourceKey = "";
        for (int i = 0; i < 11; i++) {
            int x = resourceKeyCodes[i] ^ i;
            int y = (((x & 0xff) >> 1 | x << 7) & 0xff) - i - 1;
            int z = ((y << 7 | (y & 0xff) >> 1) & 0xff ^ 0xff) - 1 + i + 218;
            resourceKey = resourceKey + (char) ((z << 5 | (z & 0xff) >> 3) & 0xff & 0xff);
        }
        int[] packageKeyCodes = {211, 155, 24, 23, 158, 28, 159, 16, 91, 147, 153, 146};
        String packageKey = "";
        for (int i = 0; i < 12; i++) {
            int x = (packageKeyCodes[i] ^ i ^ 0x9f ^ 0xff) + 157 ^ 0xb5;
            packageKey = packageKey + (char) ((((((x & 0xff) >> 6 | x << 2) & 0xff) + 191 ^ 0xff) + 230 ^ 0xff) & 0xff);
        }

        // The destination path is the same one a finished download writes to, so a previous
        // complete download counts as the cache.
        if (isCachedFileValid(zipFile)) {
            if (getActivity() == null)
                return;
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                if (!getActivity().isFinishing() && isAdded()) {
                    progressBar.setProgress(100);
                    statusText.setText(getString(R.string.txtDownCacheFound));
                    showNextButton();
                    dismissLoadingDialog();
                }
            });

            int[] eventNameCodes = {95, 157, 207, 198, 230, 222, 230, 190, 102, 246, 46, 46, 70, 30, 30};
            String eventName = "";
            for (int i = 0; i < 15; i++) {
                int x = ((eventNameCodes[i] ^ i) + 218 ^ 0x9d) + i;
                int y = (((x & 0xff) >> 4 | x << 4) & 0xff) - i - 1 ^ 0x84 ^ 0xff;
                eventName = eventName + (char) (((y & 0xff) >> 7 | y << 1) & 0xff & 0xff);
            }

            if (Tools.getUserData() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(userKey, Tools.getUserData().userId);
                bundle.putInt(resourceKey, appInfo.resourceId);
                bundle.putString(packageKey, appInfo.packageName);
                analytics.logEvent(eventName, bundle);
            }
            return;
        }

        long freeSpace = Tools.getAvailableStorage();
        // Tools.getAvailableStorage returns -1 when free space is unknown. In that case the download goes
        // ahead.
        if (freeSpace != -1 && freeSpace < appInfo.manifestData.zipSize) {
            if (getActivity() == null)
                return;
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                if (!getActivity().isFinishing() && isAdded()) {
                    statusText.setText(getString(R.string.txtDiskSpaceDownloadFailure,
                            Tools.formatBinarySize(freeSpace),
                            Tools.formatBinarySize(appInfo.manifestData.zipSize)));
                    downloadButton.setEnabled(true);
                    dismissLoadingDialog();
                }
            });

            int[] detailKeyCodes = {123, 23, 119, 194, 101, 232, 37, 29, 103, 35, 19, 234, 89, 212};
            String detailKey = "";
            for (int i = 0; i < 14; i++) {
                int x = detailKeyCodes[i];
                int y = (((x & 0xff) >> 6 | x << 2) & 0xff) + 191 + i + 1 ^ 0x5d ^ i;
                detailKey = detailKey + (char) ((((y << 4 | (y & 0xff) >> 4) & 0xff) + 1 ^ 0xff) + 119 & 0xff);
            }
            int[] detailValueCodes = {115, 128, 137, 145, 144, 152, 155, 155, 163, 165, 184, 194, 114, 198, 219, 235, 245, 178, 233,
                    238, 227, 235, 32};
            String detailValue = "";
            for (int i = 0; i < 23; i++) {
                int x = detailValueCodes[i] - 1 ^ i;
                int y = (((x & 0xff) >> 3 | x << 5) & 0xff ^ 0xff) + i + 1;
                detailValue = detailValue + (char) (((y << 3 | (y & 0xff) >> 5) & 0xff ^ 0xff) + i - 1 & 0xff);
            }
            int[] eventNameCodes = {156, 125, 134, 79, 96, 209, 130, 99, 185, 141, 166, 135, 80, 65, 49, 99, 52, 237, 238, 127,
                    144, 49};
            String eventName = "";
            for (int i = 0; i < 22; i++) {
                int x = (eventNameCodes[i] ^ 0xff) + i + 207;
                int y = ((x << 4 | (x & 0xff) >> 4) & 0xff ^ 0x10) + 1;
                eventName = eventName + (char) (((((y & 0xff) >> 7 | y << 1) & 0xff) - 7 ^ i) + 1 & 0xff);
            }

            if (Tools.getUserData() != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(userKey, Tools.getUserData().userId);
                bundle.putInt(resourceKey, appInfo.resourceId);
                bundle.putString(packageKey, appInfo.packageName);
                bundle.putString(detailKey, detailValue);
                analytics.logEvent(eventName, bundle);
            }
            return;
        }

        int[] startEventCodes = {38, 40, 41, 42, 38, 22, 34, 40, 51, 39, 38, 36, 25, 25, 253, 13, 249, 36, 35, 246, 27, 33};
        String startEvent = "";
        for (int i = 0; i < 22; i++) {
            startEvent = startEvent + (char) ((((startEventCodes[i] + 85 ^ i) + 216 ^ 0xff) - 17 ^ 0xff) + i - 1 + i - 1 & 0xff);
        }

        if (Tools.getUserData() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(userKey, Tools.getUserData().userId);
            bundle.putInt(resourceKey, appInfo.resourceId);
            bundle.putString(packageKey, appInfo.packageName);
            analytics.logEvent(startEvent, bundle);
        }

        // Metered and roaming networks are allowed explicitly, so the download is not held back
        // waiting for Wi-Fi.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(appInfo.downloadLink))
                .setTitle(appInfo.name)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationUri(Uri.fromFile(zipFile))
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true);

        // The application context is used because the download outlives this fragment.
        DownloadManager downloadManager = (DownloadManager) AppStub.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
        completionReported.set(false);
        downloadId = downloadManager.enqueue(request);

        // The loading dialog belongs to the fragment's view. It is only dismissed while the
        // fragment is attached.
        if (isAdded())
            dismissLoadingDialog();

        // Polls the download until a final status. It drives the progress bar and also catches
        // completion if the broadcast is missed. The polling loop rebuilds the event key names
        // itself rather than sharing them with the receiver.
        new Thread(() -> {
            int[] threadUserKeyCodes = {65, 120, 82, 57, 126, 250, 31};
            String threadUserKey = "";
            for (int i = 0; i < 7; i++) {
                int x = threadUserKeyCodes[i] - 116;
                int y = (((x & 0xff) >> 3 | x << 5) & 0xff ^ 0x62) - 36 - i;
                threadUserKey = threadUserKey + (char) ((((((y & 0xff) >> 1 | y << 7) & 0xff) - 1 ^ 0x16) - i ^ 0xb9) & 0xff);
            }
            int[] threadResourceKeyCodes = {232, 251, 229, 1, 227, 230, 245, 243, 197, 255, 250};
            String threadResourceKey = "";
            for (int i = 0; i < 11; i++) {
                threadResourceKey = threadResourceKey + (char) (((((threadResourceKeyCodes[i] ^ 0xff ^ i) + 1 ^ 0xff) + i - 230 ^ 0xff) + 31 ^ 0xff ^ 0x90) & 0xff);
            }
            int[] threadPackageKeyCodes = {28, 162, 14, 203, 182, 98, 14, 154, 207, 66, 28, 90};
            String threadPackageKey = "";
            for (int i = 0; i < 12; i++) {
                int x = (threadPackageKeyCodes[i] ^ 0xff ^ 0xc1) + 244;
                int y = (((x & 0xff) >> 2 | x << 6) & 0xff ^ 0xff) + 135 ^ 0x4c ^ i;
                threadPackageKey = threadPackageKey + (char) (((y << 7 | (y & 0xff) >> 1) & 0xff) + 202 & 0xff);
            }
            int[] threadSuccessKeyCodes = {88, 155, 88, 83, 150, 87, 82};
            String threadSuccessKey = "";
            for (int i = 0; i < 7; i++) {
                int x = threadSuccessKeyCodes[i] - i ^ 0xff;
                int y = (((x & 0xff) >> 1 | x << 7) & 0xff ^ 0x51) - 1 - i + 1;
                threadSuccessKey = threadSuccessKey + (char) ((((y & 0xff) >> 4 | y << 4) & 0xff ^ 0xff ^ 0xa4) & 0xff);
            }

            // Set only after enqueue has returned, so the loop never queries the default id 0.
            downloading = true;

            DownloadManager dlManager = (DownloadManager) AppStub.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);

            while (downloading) {
                DownloadManager.Query downloadQuery0 = new DownloadManager.Query();
                downloadQuery0.setFilterById(downloadId);
                Cursor cursor = dlManager.query(downloadQuery0);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long bytesTotal = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    // The total is -1 until the server size is known, and 0 would divide by zero
                    // in the progress step below. Unless the download failed, the loop re-queries
                    // immediately.
                    if ((bytesTotal == -1 || bytesTotal == 0) && status != DownloadManager.STATUS_FAILED) {
                        cursor.close();
                        continue;
                    }

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        if (completionReported.compareAndSet(false, true)) {
                            int[] eventNameCodes = {118, 38, 246, 38, 55, 86, 65, 150, 70, 247, 246, 22, 70, 166, 150, 65, 167,
                                    102, 215, 151, 102, 55, 135};
                            String eventName = "";
                            for (int i = 0; i < 23; i++) {
                                int x = ((eventNameCodes[i] + 1 ^ 0x67) + 105 ^ 0xff ^ 0x44 ^ 0xff ^ 0x89) - 142;
                                eventName = eventName + (char) (((x << 4 | (x & 0xff) >> 4) & 0xff ^ 4) & 0xff);
                            }

                            if (Tools.getUserData() != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(threadUserKey, Tools.getUserData().userId);
                                bundle.putInt(threadResourceKey, appInfo.resourceId);
                                bundle.putString(threadPackageKey, appInfo.packageName);
                                bundle.putBoolean(threadSuccessKey, true);
                                analytics.logEvent(eventName, bundle);
                            }

                            new Thread(() -> sendInstallRequest()).start();
                        }

                        // Clearing the flag ends the loop after this pass. The progress update
                        // below still runs once more.
                        downloading = false;
                        if (getActivity() == null) {
                            cursor.close();
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            if (isAdded()) {
                                showNextButton();
                            }
                        });
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        if (completionReported.compareAndSet(false, true)) {
                            int[] eventNameCodes = {118, 38, 246, 38, 55, 86, 65, 150, 70, 247, 246, 22, 70, 166, 150, 65, 167,
                                    102, 215, 151, 102, 55, 135};
                            String eventName = "";
                            for (int i = 0; i < 23; i++) {
                                int x = ((eventNameCodes[i] + 1 ^ 0x67) + 105 ^ 0xff ^ 0x44 ^ 0xff ^ 0x89) - 142;
                                eventName = eventName + (char) (((x << 4 | (x & 0xff) >> 4) & 0xff ^ 4) & 0xff);
                            }

                            if (Tools.getUserData() != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt(threadUserKey, Tools.getUserData().userId);
                                bundle.putInt(threadResourceKey, appInfo.resourceId);
                                bundle.putString(threadPackageKey, appInfo.packageName);
                                bundle.putBoolean(threadSuccessKey, false);
                                analytics.logEvent(eventName, bundle);
                            }
                        }

                        // A failed entry is removed so its partial file is gone before a retry.
                        dlManager.remove(downloadId);
                        downloading = false;
                        if (getActivity() == null) {
                            cursor.close();
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            if (isAdded()) {
                                statusText.setText(getString(R.string.txtDownloadFailed));
                                statusText.setTextColor(rootView.getResources().getColor(R.color.md_red_900));
                                downloadButton.setEnabled(true);
                                downloadButton.setText(getString(R.string.txtDownloadRetry));
                            }
                        });
                    }


                    if (getActivity() == null) {
                        cursor.close();
                        return;
                    }
                    // Computed in long so large files do not overflow int. Example: 512 MiB done
                    // out of 2048 MiB gives 100 * 536870912 / 2147483648 = 25.
                    int progress = bytesTotal > 0 ? (int) (100L * bytesDownloaded / bytesTotal) : 0;
                    getActivity().runOnUiThread(() -> updateProgress(progress, bytesDownloaded, bytesTotal));
                }else{
                    // The entry vanished while polling, for example after onResume removed it.
                    // Polling stops and the retry button is offered.
                    downloading = false;
                    if (getActivity() == null) {
                        cursor.close();
                        return;
                    }
                    getActivity().runOnUiThread(() -> {
                        if (isAdded()) {
                            statusText.setText(getString(R.string.txtDownloadFailed));
                            statusText.setTextColor(rootView.getResources().getColor(R.color.md_red_900));
                            downloadButton.setEnabled(true);
                            downloadButton.setText(getString(R.string.txtDownloadRetry));
                        }
                    });
                }
                cursor.close();
            }
        }).start();
    }

    /**
     * The field is cleared after dismissing, so the next showLoadingDialog builds a new dialog
     * instead of reusing a dismissed one.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public InstallGameDownloadFragment() {
        // Required empty public constructor
    }

    public static InstallGameDownloadFragment newInstance() {
        return new InstallGameDownloadFragment();
    }

    /**
     * Called from worker threads. The callbacks check isAdded before showing a Toast because the
     * fragment may be gone by then.
     */
    private void sendInstallRequest() {
        JSONObject object = Tools.getLoginPayload();
        // When no request body can be built, the user is logged out and nothing is sent.
        if (object == null) {
            Tools.logout();
            return;
        }
        final AccountApiService accountApiService = new AccountApiService();
        accountApiService.reportDownload(object, appInfo.resourceId, new ErrorCallback() {
            @Override
            public void onSuccess(String message, String url, String fileName) {
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (isAdded())
                    Toast.makeText(rootView.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onMessage(String msg) {
                if (isAdded())
                    Toast.makeText(rootView.getContext(), msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onProgress(String message, String url) {

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * The first call builds the dialog with the builder. Later calls only reshow the existing
     * dialog if it is hidden.
     */
    private void showLoadingDialog(Context context) {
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
     * The cached file is accepted only if both its byte size and its MD5 match the manifest. A
     * mismatching file is deleted, so the new download can write to the same path.
     */
    private boolean isCachedFileValid(File file) {
        if (!file.exists())
            return false;
        // The size check comes first so a wrong file is rejected without hashing it.
        if (file.length() != appInfo.manifestData.zipSize) {
            //not even same size, deleting cached package
            file.delete();
            return false;
        }

        String cachedSumCheckMd5 = Tools.computeFileMd5(file.getAbsolutePath());
        // Compared ignoring case, so upper- and lower-case hex digests both match.
        if (!cachedSumCheckMd5.equalsIgnoreCase(appInfo.manifestData.zipMd5)) {
            //not even same checksum, deleting cached package
            file.delete();
            return false;
        }
        return true;
    }

    private void hideNextButton() {
        if (getActivity() != null)
            getActivity().findViewById(R.id.installNextBtn).setVisibility(View.GONE);
    }

    /**
     * The Next button lives in the activity layout, not in this fragment's view, so it is looked
     * up through the activity.
     */
    private void showNextButton() {
        if (getActivity() != null)
            getActivity().findViewById(R.id.installNextBtn).setVisibility(View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(downloadReceiver);
    }

    /**
     * Returns early when detached, because posted updates can arrive after the fragment is
     * removed.
     */
    public void updateProgress(int progress, long bytesDownloaded, long bytesTotal) {
        if (!isAdded())
            return;

        progressBar.setProgress(progress);

        // Resets the color because a failure path may have left the text red.
        statusText.setTextColor(defaultTextColor);
        String formattedStatus = String.format(Locale.getDefault(), "%s / %s", Tools.formatSize(bytesDownloaded), Tools.formatSize(bytesTotal));
        statusText.setText(formattedStatus);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * appInfo arrives as JSON in the arguments. Missing arguments throw from requireNonNull.
     */
    @Override
    @SuppressLint("InvalidAnalyticsName")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int[] argumentKeyCodes = {65, 196, 195, 199, 71, 135, 216, 131, 208};
        String argumentKey = "";
        for (int i = 0; i < 9; i++) {
            int x = (((argumentKeyCodes[i] - 1 ^ 0xff ^ i) - 181 ^ i) + 28 ^ 0xff) - i ^ i;
            argumentKey = argumentKey + (char) (((x & 0xff) >> 6 | x << 2) & 0xff & 0xff);
        }

        try {
            Gson gson = new Gson();
            appInfo = gson.fromJson(Objects.requireNonNull(getArguments()).getString(argumentKey),
                    new TypeToken<GameInfo>() {}.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            // On a parse error the rest of onCreate is skipped, so no open event is logged.
            return;
        }

        int[] userKeyCodes = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        String userKey = "";
        for (int i = 0; i < 7; i++) {
            int x = (userKeyCodes[i] ^ 0xfb8) - 56226;
            userKey = userKey + (char) ((((((x & 0xffff) >> 14 | x << 2) & 0xffff ^ 0x2438 ^ 0xffff) + 51859 ^ 0x31f0) + 1 ^ i)
                    + 63968 & 0xffff);
        }
        int[] packageKeyCodes = {211, 155, 24, 23, 158, 28, 159, 16, 91, 147, 153, 146};
        String packageKey = "";
        for (int i = 0; i < 12; i++) {
            int x = (packageKeyCodes[i] ^ i ^ 0x9f ^ 0xff) + 157 ^ 0xb5;
            packageKey = packageKey + (char) ((((((x & 0xff) >> 6 | x << 2) & 0xff) + 191 ^ 0xff) + 230 ^ 0xff) & 0xff);
        }
        int[] eventNameCodes = {205, 178, 208, 240, 225, 64, 23, 117, 69, 10, 40, 105, 250, 216, 76, 29, 61, 146, 58, 128, 81, 53,
                215, 165, 117, 10, 91, 8, 201, 59};
        String eventName = "";
        for (int i = 0; i < 30; i++) {
            int x = (((eventNameCodes[i] ^ 0x9c ^ i) - 1 ^ 0xff) + 152 ^ i) - i;
            eventName = eventName + (char) ((((x << 4 | (x & 0xff) >> 4) & 0xff) - 1 ^ i) & 0xff);
        }

        if (Tools.getUserData() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(userKey, Tools.getUserData().userId);
            bundle.putString(packageKey, appInfo.packageName);
            analytics.logEvent(eventName, bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A new view starts a new reporting cycle. The same fragment instance can create its view
        // more than once.
        completionReported.set(false);

        rootView = inflater.inflate(R.layout.fragment_install_game_download, container, false);
        ImageView iconImage = rootView.findViewById(R.id.downloadIconImageView);
        Tools.loadImage(rootView.getContext(), iconImage, appInfo.iconLink);

        progressBar = rootView.findViewById(R.id.installDownloadProgressBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        statusText = rootView.findViewById(R.id.dlStatusTextView);
        statusText.setText(getString(R.string.txtReadyDownload));
        defaultTextColor = statusText.getCurrentTextColor();

        TextView titleText = rootView.findViewById(R.id.installDownloadTitleTextView);
        titleText.setText(appInfo.name);

        downloadButton = rootView.findViewById(R.id.btnStartDownload);
        downloadButton.setOnClickListener(v -> {
            // Clicks within 1000 ms of the last accepted one are ignored, so a double tap does not
            // start two downloads.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            showLoadingDialog(rootView.getContext());
            // The button stays disabled until a failure or too little space enables it again.
            downloadButton.setEnabled(false);

            hideNextButton();

            new Thread(() -> startDownload()).start();
        });

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // The back key first asks for confirmation. Only OK calls onBackPressed, since leaving
        // cancels the download, so the back key's events are consumed here.
        rootView.setOnKeyListener((v, keyCode, event) -> {
            //noinspection SimplifiableIfStatement
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(rootView.getContext());
                    builder.content(getString(R.string.txtExitCancelsDownload));
                    builder.cancelable(false);
                    builder.positiveText(getResources().getString(R.string.txtOk));
                    builder.negativeText(getResources().getString(R.string.txtCancel));
                    builder.onPositive((dialog, which) -> Objects.requireNonNull(getActivity()).onBackPressed());
                    builder.build().show();
                }
            }
            return keyCode == KeyEvent.KEYCODE_BACK;
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // The dialog is dismissed before the fragment pauses, so it does not outlive the visible
        // screen.
        dismissLoadingDialog();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-checks the download on return, for completions whose broadcast arrived while the
        // receiver was unregistered.
        if (downloadId != 0) {
            DownloadManager.Query downloadQuery = new DownloadManager.Query();
            downloadQuery.setFilterById(downloadId);
            DownloadManager dlManager = (DownloadManager) AppStub.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = dlManager.query(downloadQuery);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // On success the finish event and install request are sent here only if neither
                // the receiver nor the polling thread did so first.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    if (completionReported.compareAndSet(false, true)) {
                        if (Tools.getUserData() != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("user_id", Tools.getUserData().userId);
                            bundle.putInt("resource_id", appInfo.resourceId);
                            bundle.putString("package_name", appInfo.packageName);
                            bundle.putBoolean("success", true);
                            analytics.logEvent("finish_download_request", bundle);
                        }

                        new Thread(() -> sendInstallRequest()).start();
                    }

                    cursor.close();
                    return;
                } else {
                    // A failed download is removed and reported as a failure. Removal also ends the
                    // polling loop through its empty-cursor branch. One still under way goes on.
                    cursor.close();
                    if (status != DownloadManager.STATUS_FAILED)
                        return;
                    dlManager.remove(downloadId);
                }

                if (completionReported.compareAndSet(false, true)) {
                    if (Tools.getUserData() != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("user_id", Tools.getUserData().userId);
                        bundle.putInt("resource_id", appInfo.resourceId);
                        bundle.putString("package_name", appInfo.packageName);
                        bundle.putBoolean("success", false);
                        analytics.logEvent("finish_download_request", bundle);
                    }
                }

                return;
            }

            cursor.close();
        }
    }
}
