/*
 * Lists the user's registered devices and lets them add the current device or remove a listed one.
 * onCreateView starts an asynchronous list request, then sets up views and the adapter and binds
 * click handlers; when the list arrives through onProgress, updateDevices parses the JSON into the
 * devices list the adapter shares, and refreshView updates visibility, labels, listeners and
 * counters. Add and remove each go through a confirmation dialog, log an analytics event and call
 * DeviceApiService; on success they reload and save the user data, then restart
 * MainNavigationActivity. One loadingDialog field is shown during each request and dismissed when
 * the request reports back while the fragment is added, and in onDestroyView.
 */
package org.melrarel.vip.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.melrarel.vip.R;
import org.melrarel.vip.b.IntCallback;
import org.melrarel.vip.c.DeviceInfo;
import org.melrarel.vip.d.a.DevicesAdapter;
import org.melrarel.vip.service.DeviceApiService;
import org.melrarel.vip.util.Tools;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.json.JSONObject;

public class DevicesFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView deviceCountText;
    private TextView addDeviceText;
    private TextView licResetsText;
    private CardView addDeviceCard;
    /**
     * Reused across requests; null means none is built yet, and dismissLoadingDialog resets it to
     * null only after dismissing a showing dialog.
     */
    private MaterialDialog loadingDialog;
    /**
     * The same list instance is handed to the adapter in setupViews, so it is cleared and refilled
     * in place rather than replaced; a new list would leave the adapter on the old one.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    private DevicesAdapter adapter;
    private FirebaseAnalytics analytics;

    /**
     * Registers the current device with the server. No login payload means logout with no request.
     * The request reads deviceId from Tools.getUserData() without the null check used for logging,
     * so user data must be loaded before this runs.
     */
    @SuppressLint("InvalidAnalyticsName")
    private void addDevice() {
        JSONObject data = Tools.getLoginPayload();

        if (data == null) {
            Tools.logout();
            return;
        }

        // Shown before the request starts; it cannot be cancelled by the user.
        showLoading(rootView.getContext());

        // Same table and steps as the user id key in AboutFragment, so both screens log the id
        // under the same key.
        int[] keyCodes = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        int[] extraKeyCodes = {0xee, 0x74, 0x0b, 0x4d, 0x02, 0x6e, 0xdb, 0x4f, 0xea};
        int[] eventCodes = {0x0b, 0xea, 0x64, 0x83, 0xe2, 0x41, 0xa2, 0xbe, 0xc3, 0x3f};

        // Decode the analytics parameter key
        String key = "";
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
        // Ten codes, each offset by its index, XORed, rotated left by 3 within 8 bits, then masked
        // to 0..255 before becoming a char.
        for (int i = 0; i < eventCodes.length; i++) {
            int val = ((eventCodes[i] - 189 + i) ^ 0x2a) - 1;
            val = ((val & 0xff) >> 5 | val << 3) & 0xff;
            val = (val + 1) ^ i;
            val = ((val + 130 + i) ^ 0xff) & 0xff;
            event = event + (char) val;
        }

        // Decode the analytics parameter key for the device
        String extraKey = "";
        // Nine codes, each run through 8-bit rotates right by 1, left by 2 and right by 2 with
        // index XORs and offsets; the final rotate masks the result to 0..255.
        for (int i = 0; i < extraKeyCodes.length; i++) {
            int val = extraKeyCodes[i] - 202;
            val = (((val & 0xff) >> 1 | val << 7) & 0xff ^ i ^ 0x30) - i;
            val = ((val << 2 | (val & 0xff) >> 6) & 0xff ^ i ^ 0x5b) - 66;
            val = ((val & 0xff) >> 2 | val << 6) & 0xff;
            extraKey = extraKey + (char) val;
        }

        // Logs the user id plus the current device id under the second key.
        if (Tools.getUserData() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(key, Tools.getUserData().userId);
            bundle.putString(extraKey, Tools.getUserData().deviceId);
            analytics.logEvent(event, bundle);
        }

        DeviceApiService deviceApiService = new DeviceApiService();
        deviceApiService.addDevice(data, Tools.getUserData().deviceId, new IntCallback() {
            @Override
            public void onSuccess(String postData, String deviceList, int deviceCount) {
                // The new user data is loaded and saved before the isAdded() check. The session is
                // stored even when the UI steps are skipped.
                Tools.loadUserData(postData);
                Tools.saveUserSession();

                // isAdded() guards the UI work because the callback can come back after the
                // fragment is detached, when startActivity on the fragment throws
                // IllegalStateException.
                if (isAdded()) {
                    dismissLoadingDialog();
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isDevices", 1);
                    // NEW_TASK together with CLEAR_TASK clears the existing task before
                    // MainNavigationActivity starts, so this fragment's activity is torn down too.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            // Left empty: for add, only onSuccess, onFailure, onMessage and onFinish act.
            @Override
            public void onProgress(String postData, String deviceList) {

            }

            @Override
            public void onFailure(Exception failException) {
                if (isAdded()) {
                    // Failure and server messages end like success, restarting
                    // MainNavigationActivity, after showing the text as a toast.
                    Toast.makeText(rootView.getContext(), failException.getMessage(), Toast.LENGTH_SHORT).show();
                    dismissLoadingDialog();
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isDevices", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onMessage(String message) {
                if (isAdded()) {
                    Toast.makeText(rootView.getContext(), message, Toast.LENGTH_LONG).show();
                    dismissLoadingDialog();
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isDevices", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onFinish() {
                // No isAdded check here, so logout runs even when the fragment is gone.
                Tools.logout();
            }
        });
    }

    /**
     * A dialog that is built but not showing is kept for showLoading to reuse; only a showing one
     * is dismissed and dropped, so repeated calls after dismissal do nothing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }

    /**
     * The positive button closes the dialog, then starts addDevice; the negative button only
     * closes it.
     */
    private void showAddDeviceDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogPrimary));

        builder.setTitle(getString(R.string.txtInfoHeader));
        builder.setMessage(getString(R.string.txtAddDeviceCaption));
        builder.setPositiveButton(getString(R.string.txtYes), (dialog, which) -> {
            dialog.cancel();
            addDevice();
        });
        builder.setNegativeButton(getString(R.string.txtNo), (dialog, which) -> dialog.cancel());
        builder.setIcon(R.drawable.ic_info_black_24dp);
        builder.show();
    }

    /**
     * pos is the adapter position from the tapped row and is passed unchanged to deleteDevice,
     * which indexes devices with it, so the list must not change between the tap and the
     * confirmation.
     */
    private void showDeleteDeviceDialog(final Context context, final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogPrimary));

        builder.setTitle(getString(R.string.txtInfoHeader));
        builder.setMessage(getString(R.string.txtDelDeviceCaption));
        builder.setPositiveButton(getString(R.string.txtYes), (dialog, which) -> {
            dialog.cancel();
            deleteDevice(pos);
        });
        builder.setNegativeButton(getString(R.string.txtNo), (dialog, which) -> dialog.cancel());
        builder.setIcon(R.drawable.ic_info_black_24dp);
        builder.show();
    }

    /**
     * Removes the device at position from the server. The device id is read from devices for the
     * request and again for analytics, so position must be within 0 to size-1 or get throws
     * IndexOutOfBoundsException.
     */
    @SuppressLint("InvalidAnalyticsName")
    private void deleteDevice(int position) {
        JSONObject data = Tools.getLoginPayload();

        if (data == null) {
            Tools.logout();
            return;
        }

        showLoading(rootView.getContext());

        DeviceApiService deviceApiService = new DeviceApiService();
        String deviceId = devices.get(position).device;

        int[] keyCodes = {34527, 18140, 1747, 34524, 1750, 50901, 18128};
        // Only the event table differs from addDevice; both key tables are the same, so add and
        // remove log under the same keys with different event names.
        int[] eventCodes = {0x3f, 0x3d, 0x39, 0x45, 0x43, 0x41, 0x33, 0x3f, 0x46, 0x45};
        int[] extraKeyCodes = {0xee, 0x74, 0x0b, 0x4d, 0x02, 0x6e, 0xdb, 0x4f, 0xea};

        // Decode the analytics parameter key
        String key = "";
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
        // Each code minus its index is XORed with 0xff, then put through 8-bit rotates right 1,
        // left 2, right 2 and left 1 with constants added between, and masked to 0..255 at the
        // end.
        for (int i = 0; i < eventCodes.length; i++) {
            int val = (eventCodes[i] - i) ^ 0xff;
            val = ((val << 7 | (val & 0xff) >> 1) & 0xff) + 57;
            val = (((val & 0xff) >> 6 | val << 2) & 0xff) + 202;
            val = (((val & 0xff) >> 2 | val << 6) & 0xff) - 187;
            val = ((((val & 0xff) >> 7 | val << 1) & 0xff) + 194) & 0xff;
            event = event + (char) val;
        }

        // Decode the analytics parameter key for the device
        String extraKey = "";
        // Same nine codes and steps as in addDevice, giving the same device key.
        for (int i = 0; i < extraKeyCodes.length; i++) {
            int val = extraKeyCodes[i] - 202;
            val = (((val & 0xff) >> 1 | val << 7) & 0xff ^ i ^ 0x30) - i;
            val = ((val << 2 | (val & 0xff) >> 6) & 0xff ^ i ^ 0x5b) - 66;
            val = ((val & 0xff) >> 2 | val << 6) & 0xff;
            extraKey = extraKey + (char) val;
        }

        if (Tools.getUserData() != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(key, Tools.getUserData().userId);
            bundle.putString(extraKey, devices.get(position).device);
            analytics.logEvent(event, bundle);
        }

        // The position is passed to the service too; resetSlots in onSuccess is not used here.
        deviceApiService.removeDevice(data, deviceId, position, new IntCallback() {
            @Override
            public void onSuccess(String postData, String deviceList, int resetSlots) {
                // User data is refreshed and saved before the isAdded check, as in addDevice.
                Tools.loadUserData(postData);
                Tools.saveUserSession();

                if (isAdded()) {
                    dismissLoadingDialog();
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isDevices", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onProgress(String userData, String deviceList) {

            }

            @Override
            public void onFailure(Exception failException) {
                if (isAdded()) {
                    Toast.makeText(rootView.getContext(), failException.getMessage(), Toast.LENGTH_SHORT).show();
                    dismissLoadingDialog();
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isDevices", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onMessage(String message) {
                if (isAdded()) {
                    Toast.makeText(rootView.getContext(), message, Toast.LENGTH_LONG).show();
                    dismissLoadingDialog();
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isDevices", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onFinish() {
                Tools.logout();
            }
        });
    }

    /**
     * Fetches the device list. Unlike add and remove, the result is handled in onProgress and
     * onSuccess is empty; failure and server messages restart MainNavigationActivity like the
     * other requests.
     */
    private void loadDevices() {
        JSONObject data = Tools.getLoginPayload();

        if (data == null) {
            Tools.logout();
            return;
        }

        showLoading(rootView.getContext());

        DeviceApiService deviceApiService = new DeviceApiService();
        deviceApiService.listDevices(data, new IntCallback() {
            @Override
            public void onSuccess(String userData, String postData, int deviceCount) {

            }

            @Override
            public void onProgress(String userData, String deviceList) {
                // updateDevices runs before the dialog is dismissed; if parsing fails it finishes
                // the activity and returns, and dismissLoadingDialog still runs afterwards.
                if (isAdded()) {
                    updateDevices(deviceList);
                    dismissLoadingDialog();
                }
            }

            @Override
            public void onFailure(Exception failException) {
                if (isAdded()) {
                    Toast.makeText(rootView.getContext(), failException.getMessage(), Toast.LENGTH_SHORT).show();
                    dismissLoadingDialog();
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isDevices", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onMessage(String message) {
                if (isAdded()) {
                    Toast.makeText(rootView.getContext(), message, Toast.LENGTH_LONG).show();
                    dismissLoadingDialog();
                    Intent intent = new Intent(rootView.getContext(), MainNavigationActivity.class);
                    intent.putExtra("isDevices", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onFinish() {
                Tools.logout();
            }
        });

    }

    /**
     * The add card is clickable only while the current device is missing from devices; otherwise
     * its listener is cleared, so a second add of the same device cannot start from the card.
     */
    private void bindListeners() {
        if (!isCurrentDeviceListed()) {
            addDeviceCard.setOnClickListener(v -> showAddDeviceDialog(rootView.getContext()));
        }
        else {
            addDeviceCard.setOnClickListener(null);
        }

        // Only the row menu acts, opening the delete confirmation for that position; plain row
        // clicks do nothing.
        adapter.setOnDeviceClickListener(new DevicesAdapter.OnDeviceClickListener() {
            @Override
            public void onItemMenuClick(View view, DeviceInfo obj, int pos) {
                showDeleteDeviceDialog(view.getContext(), pos);
            }

            @Override
            public void onItemClick(View view, DeviceInfo obj, int position) {

            }
        });
    }

    /**
     * Must follow setupViews, which creates adapter and finds recyclerView; before that both are
     * null.
     */
    private void attachAdapter() {
        this.recyclerView.setAdapter(adapter);
    }

    /**
     * Labels and counters set here reflect devices as it is at call time; refreshView sets them
     * again once the list request reports back.
     */
    private void setupViews() {
        this.adapter = new DevicesAdapter(this.devices);
        this.recyclerView = rootView.findViewById(R.id.recyclerViewDevices);
        this.emptyView = rootView.findViewById(R.id.emptyViewDevices);
        this.addDeviceCard = rootView.findViewById(R.id.cardAddDevice);
        this.deviceCountText = rootView.findViewById(R.id.txtDeviceCnt);
        this.licResetsText = rootView.findViewById(R.id.txtLicResets);
        this.addDeviceText = rootView.findViewById(R.id.txtAddDevice);

        Toolbar toolbar = Objects.requireNonNull(getActivity()).findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.txtMenuDeviceManager));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(rootView.getContext());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        this.recyclerView.setNestedScrollingEnabled(true);

        // The add label depends on whether the current device id is already in the list.
        if (isCurrentDeviceListed()) {
            this.addDeviceText.setText(getString(R.string.txtAddDeviceRoi));
        }
        else {
            this.addDeviceText.setText(getString(R.string.txtAddDevice));
        }

        this.updateLicResetCount();
        this.updateDeviceCount();
    }

    /**
     * Compares each entry's device with the user's deviceId ignoring case; for example, entries
     * "ABC" and "def" with deviceId "DEF" gives true. An empty list returns false without reading
     * the user data.
     */
    private boolean isCurrentDeviceListed() {
        if (devices.isEmpty()) {
            return false;
        }

        for (DeviceInfo info : devices) {
            if (info.device.equalsIgnoreCase(Tools.getUserData().deviceId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parses a JSON array of DeviceInfo with Gson; malformed JSON finishes the hosting activity
     * and leaves devices unchanged.
     */
    private void updateDevices(String siteSource) {
        Gson gson = new Gson();
        List<DeviceInfo> deviceInfoList;

        try {
            deviceInfoList = gson.fromJson(siteSource, new TypeToken<ArrayList<DeviceInfo>>() {}.getType());
        }
        catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            Objects.requireNonNull(getActivity()).finish();
            return;
        }

        this.devices.clear();
        this.devices.addAll(deviceInfoList);
        // notifyDataSetChanged redraws every row, since the whole list was replaced.
        this.adapter.notifyDataSetChanged();

        refreshView();
    }

    private void updateDeviceCount() {
        String text;
        // Shows the list size against the limit. For example, 2 devices with deviceCount 3 shows
        // "header 2/3".
        text = getString(R.string.txtDeviceCountHeader) + " " + devices.size() + "/" + Tools.getUserData().deviceCount;
        this.deviceCountText.setText(text);
    }

    private void updateLicResetCount() {
        String text;
        // Shows the reset count in parentheses, so a licenseReset of 1 gives "header (1)".
        text = getString(R.string.txtLicResetCountHeader) + " (" + Tools.getUserData().licenseReset + ")";
        this.licResetsText.setText(text);
    }

    /**
     * An empty list hides the list and the reset count and shows the empty view; otherwise the
     * reverse. Then it reapplies the add label, rebinds listeners so the add card follows the new
     * list, and refreshes both counters.
     */
    private void refreshView() {
        if (devices.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            licResetsText.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            licResetsText.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        if (isCurrentDeviceListed()) {
            addDeviceText.setText(getString(R.string.txtAddDeviceRoi));
        }
        else {
            addDeviceText.setText(getString(R.string.txtAddDevice));
        }

        bindListeners();
        updateLicResetCount();
        updateDeviceCount();
    }

    /**
     * Builds the dialog once and shows it again on later calls; if it is already showing nothing
     * changes, so overlapping requests share one dialog. cancelable(false) stops back presses and
     * outside taps from closing it.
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tells the host that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.devices_list_activity, container, false);

        // loadDevices shows the loading dialog and starts the list request first; setupViews then
        // creates adapter and finds the views, which attachAdapter and bindListeners both need.
        loadDevices();
        setupViews();
        attachAdapter();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Any showing loading dialog is dismissed before super.onDestroyView() runs.
        dismissLoadingDialog();
        super.onDestroyView();
    }
}
