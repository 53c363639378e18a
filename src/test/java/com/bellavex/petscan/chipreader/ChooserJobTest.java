package com.bellavex.petscan.chipreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.AppHost;
import host.ChipReaderStandIn;

/**
 * Checks the device chooser that MainActivity shows when no reader address is saved. found
 * imitates a Bluetooth discovery by broadcasting ACTION_FOUND for a shadow device with a chosen
 * name and type. The first test feeds several devices, checks which rows and icon appear, taps the
 * reader's row and expects a link and a saved address. The second test closes the chooser with its
 * negative button and then with back, and expects each attempt to end with the discovery receiver
 * gone.
 */
public class ChooserJobTest extends AppRun {

    /**
     * Each call sends one broadcast and idles, so the app's receiver handles it before the next
     * one is sent.
     */
    private static void found(String address, String name, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        AppHost.idle();
    }

    private static Dialog awaitChooser() throws InterruptedException {
        assertTrue(AppHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void chosenReaderIsConnectedAndItsAddressSaved() throws Exception {
        // Replaces the reader paired in AppRun with one under another name and address, so the
        // saved address can only come from the tap below.
        reader = new ChipReaderStandIn("HC-06", "00:80:25:4A:10:02", "V8BT 18.4");
        reader.pair();
        MainActivity activity = startApp(true);
        Dialog chooser = awaitChooser();

        found(reader.address, "HC-06", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found("00:11:22:33:44:01", "V8-BT4", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        found("00:11:22:33:44:02", "Band", BluetoothDevice.DEVICE_TYPE_LE);
        found("00:11:22:33:44:03", "Alpha", BluetoothDevice.DEVICE_TYPE_DUAL);
        // Five broadcasts, one of them a repeat, give two rows; row 1, shown as V8-BT2 with the
        // blue icon, is the row whose tap saves this reader's address.
        found(reader.address, "HC-06", BluetoothDevice.DEVICE_TYPE_CLASSIC);

        RecyclerView list = chooser.findViewById(R.id.tools_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // The adapter count is ready at once, but child views exist only after layout, so the test
        // waits for them before reading.
        AppHost.await(() -> list.getChildCount() == 2, 2000);
        assertEquals("Alpha", ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        assertEquals("V8-BT2", ((TextView) list.getChildAt(1).findViewById(R.id.device_name)).getText().toString());
        assertEquals(R.mipmap.bluetooth_icon_blue,
                shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.icon_holder)).getDrawable()).getCreatedFromResId());

        list.getChildAt(1).performClick();
        assertTrue(AppHost.await(() -> text(activity, R.id.battery_label).length() > 0, 10000));
        assertEquals(reader.address, new DeviceSettings(activity).getDeviceMac());
    }

    @Test
    public void cancellingTheChooserEndsTheConnectionAttempt() throws Exception {
        MainActivity activity = startApp(true);
        assertEquals("Connecting…", text(activity, R.id.reader_text));
        ((AlertDialog) awaitChooser()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.await(() -> text(activity, R.id.reader_text).equals("Disconnected"), 5000));

        activity.findViewById(R.id.reader_button).performClick();
        // A second route: the reader button opens the chooser again, and back dismisses it.
        awaitChooser().onBackPressed();
        assertTrue(AppHost.await(() -> text(activity, R.id.reader_text).equals("Disconnected"), 5000));
        // No receiver for ACTION_FOUND remains, so later discovery results are not handled.
        assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
    }
}
