/*
 * Robolectric tests of the device manager screen. openDevices opens it from the menu and waits
 * until the list or the empty view shows, and the tests then check rows, text colors, counts and
 * the dialogs' Yes actions. After an add or a remove the app restarts MainNavigationActivity with
 * isDevices set, which reopened launches and waits for, while the portal fake's device list shows
 * what the server kept.
 */
package org.melrarel.vip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.melrarel.vip.view.activities.LoginActivity;
import org.melrarel.vip.view.activities.MainNavigationActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class DevicesTest extends AppTest {

    @Test
    public void listShowsTheDevicesAndThisOneInGreen() {
        // This account has two devices with this one second, a limit of 3 and one licence reset.
        MainNavigationActivity main = openDevices(signIn("carol", "singer"));

        assertEquals(List.of("1234abcd5678ef90", "C02709EA4E593E22"), listed(main));
        assertNotEquals(green(main), color(main, 0));
        // Only this device's row is drawn in green.
        assertEquals(green(main), color(main, 1));
        assertEquals(main.getString(R.string.txtDeviceCountHeader) + " 2/3", text(main, R.id.txtDeviceCnt));
        assertEquals(main.getString(R.string.txtLicResetCountHeader) + " (1)", text(main, R.id.txtLicResets));
        assertEquals(main.getString(R.string.txtAddDeviceRoi), text(main, R.id.txtAddDevice));
        // With this device already listed, the add card shows the other text and has no click
        // listener.
        assertFalse(main.findViewById(R.id.cardAddDevice).hasOnClickListeners());
    }

    @Test
    public void addThisDevice() {
        MainNavigationActivity main = openDevices(signIn("alice", "wonderland"));
        // This device is not listed yet, so the card offers to add it.
        assertEquals(main.getString(R.string.txtAddDevice), text(main, R.id.txtAddDevice));

        main.findViewById(R.id.cardAddDevice).performClick();
        confirm();

        MainNavigationActivity again = reopened();
        // THIS_DEVICE is appended after the account's existing device, both on screen and in the
        // portal.
        assertEquals(List.of("8f2c1a9b3d4e5f60", THIS_DEVICE), listed(again));
        assertEquals(List.of("8f2c1a9b3d4e5f60", THIS_DEVICE), portal.devices("alice"));
        assertEquals(main.getString(R.string.txtAddDeviceRoi), text(again, R.id.txtAddDevice));
    }

    @Test
    public void addingPastTheLimitShowsThePortalsRefusal() {
        // This account is at its device limit, so the portal refuses the add.
        MainNavigationActivity main = openDevices(signIn("bob", "builder"));

        main.findViewById(R.id.cardAddDevice).performClick();
        confirm();

        reopened();
        assertEquals("Device limit reached.", ShadowToast.getTextOfLatestToast());
        // The refusal's text is shown as a toast and the portal's list is unchanged.
        assertEquals(List.of("77aa88bb99cc00dd"), portal.devices("bob"));
    }

    @Test
    public void removeADevice() {
        MainNavigationActivity main = openDevices(signIn("alice", "wonderland"));
        RecyclerView list = main.findViewById(R.id.recyclerViewDevices);

        // The row's menu icon asks to remove that device; confirm() answers Yes.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.devMenuImageView).performClick();
        confirm();

        MainNavigationActivity again = reopened();
        assertEquals(List.of(), portal.devices("alice"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.emptyViewDevices).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.txtLicResets).getVisibility());
        // With no devices left, the empty view shows, the resets line is hidden and the count
        // reads 0/2.
        assertEquals(main.getString(R.string.txtDeviceCountHeader) + " 0/2", text(again, R.id.txtDeviceCnt));
    }

    @Test
    public void endedSessionSignsOut() {
        MainNavigationActivity main = signIn("alice", "wonderland");
        // The portal forgets the session before the screen asks for devices, so loading fails and
        // the app goes to the login screen.
        portal.endSessions();
        shadowOf(main).clickMenuItem(R.string.txtMenuDeviceManager);

        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /** Opens the devices screen and waits for the list. */
    private MainNavigationActivity openDevices(MainNavigationActivity main) {
        shadowOf(main).clickMenuItem(R.string.txtMenuDeviceManager);
        // Devices load asynchronously.
        await("the devices", () -> loaded(main));
        assertEquals(main.getString(R.string.txtMenuDeviceManager), main.getSupportActionBar().getTitle().toString());
        return main;
    }

    /** Answers Yes on the dialog the screen shows. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The devices screen the app opens again once the portal has answered. */
    private MainNavigationActivity reopened() {
        Intent intent = nextActivity();
        // isDevices set to 1 makes the restarted activity open on the devices screen.
        assertEquals(1, intent.getIntExtra("isDevices", 0));
        MainNavigationActivity again = launch(MainNavigationActivity.class, intent);
        await("the devices", () -> loaded(again));
        return again;
    }

    /**
     * && binds tighter than ||: loaded means a visible list with at least one row, or a visible
     * empty view.
     */
    private static boolean loaded(MainNavigationActivity main) {
        RecyclerView list = main.findViewById(R.id.recyclerViewDevices);
        return list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0
                || main.findViewById(R.id.emptyViewDevices).getVisibility() == View.VISIBLE;
    }

    private static List<String> listed(MainNavigationActivity main) {
        RecyclerView list = main.findViewById(R.id.recyclerViewDevices);
        // Laying out the list first makes each row's view holder available to the loop.
        layOut(list);
        List<String> devices = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            devices.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.deviceTextView)).getText().toString());
        }
        return devices;
    }

    private static int color(MainNavigationActivity main, int position) {
        RecyclerView list = main.findViewById(R.id.recyclerViewDevices);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.deviceTextView))
                .getCurrentTextColor();
    }

    private static int green(MainNavigationActivity main) {
        // The resource color, resolved to an int, to compare with getCurrentTextColor().
        return main.getColor(R.color.md_green_700);
    }
}
