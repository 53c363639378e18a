/*
 * Shows a dialog listing Bluetooth devices found by classic discovery and reports the one the user
 * taps. show registers deviceFoundReceiver, starts discovery and starts a one-second timer that
 * restarts discovery whenever it stops. Each ACTION_FOUND broadcast updates the shared devices
 * list, which is kept sorted and backs the RecyclerView adapter. Tapping a row passes that device
 * to the listener, while Cancel, Back or a tap outside run onCancel. Both paths end in close,
 * which stops discovery and the timer, unregisters the receiver and dismisses the dialog, so show
 * must have been called first.
 */
package com.bellavex.petscan.chipreader;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class DeviceScanDialog {

    /**
     * Receives the device the user tapped; it is called before the dialog is torn down.
     */
    interface DeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);
    }

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;

    private final DeviceSelectedListener listener;
    /**
     * Created by show and cancelled and cleared by close; it is null before the first show and
     * after close.
     */
    private Timer discoveryTimer;

    /**
     * Registered without a handler, so onReceive runs on the main thread, the same thread that
     * binds the list rows.
     */
    private final BroadcastReceiver deviceFoundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device==null) return;

                // A device can be reported more than once, so any earlier entry with the same
                // address is removed first; a re-reported device that now fails the filter below
                // stays removed.
                for (BluetoothDevice existingDevice : devices) {
                    if (existingDevice.getAddress().equals(device.getAddress())) {
                        devices.remove(existingDevice);
                        // Leaving the loop right after remove stops the for-each iterator from
                        // advancing over a modified list, which would throw
                        // ConcurrentModificationException.
                        break;
                    }
                }
                // Only named classic Bluetooth devices are listed:
                // the BT4 readers and LE-only devices are skipped.
                if (device.getName() == null ||
                        device.getName().equals("V8-BT4") ||
                        device.getName().equals("RT-BT4") ||
                        device.getName().equals("RT250-BT4") ||
                        device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    return;
                }
                devices.add(device);
                Log.i("V8M", String.format("Classic BT device advertised: %s (%s)", device.getName() != null ? device.getName() : "(unnamed)", device.getAddress() ));
                //noinspection Java8ListSort
                Collections.sort(devices, (a, b) -> compareDevices(a, b));
                // A full refresh is used because removal, insertion and sorting can each move any
                // row.
                adapter.notifyDataSetChanged();
            }
        }

        // Orders by name, or by address when the name is null; the comparison is case-sensitive,
        // so uppercase names sort before lowercase ones.
        private static int compareDevices(BluetoothDevice a, BluetoothDevice b) {
            String aName = (a.getName()!=null) ? a.getName() : a.getAddress();
            String bName = (b.getName()!=null) ? b.getName() : b.getAddress();
            return aName.compareTo(bName);
        }

    };

    private final List<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Reads devices directly, so every change to the list must be followed by a notify call on
     * this adapter.
     */
    private final DeviceScanDialog.DeviceAdapter adapter = new DeviceScanDialog.DeviceAdapter();
    private final AlertDialog dialog;

    private class DeviceAdapter extends RecyclerView.Adapter<DeviceScanDialog.DeviceAdapter.DeviceViewHolder> {

        class DeviceViewHolder extends RecyclerView.ViewHolder {

            private final TextView nameView;
            private final ImageView iconView;

            /**
             * The tag is the position stored in onBindViewHolder; the listener runs first, then
             * close stops discovery and dismisses the dialog.
             */
            private void onItemClick(View view) {
                if (listener!=null) {
                    listener.onDeviceSelected(devices.get((Integer) view.getTag()));
                }
                close();
            }

            private DeviceViewHolder(View itemView) {
                super(itemView);

                nameView = itemView.findViewById(R.id.device_name);
                nameView.setTypeface(V8mApplication.robotoTypeface);
                iconView = itemView.findViewById(R.id.icon_holder);
                itemView.setOnClickListener(view -> onItemClick(view));
            }
        }

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.chip_reader_view, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DeviceViewHolder holder, int position) {
            // Stores the position so the shared click handler can find which device this row
            // shows.
            holder.itemView.setTag(position);

            BluetoothDevice device = devices.get(position);
            // Only the shown text changes: HC-06 and HC-02 display as V8-BT2, while the
            // BluetoothDevice passed to the listener keeps its real name.
            String name = (device.getName()!=null) ? device.getName() : device.getAddress();
            name = name.replace("HC-06", "V8-BT2");
            name = name.replace("HC-02", "V8-BT2");
            holder.nameView.setText(name);

            // Rows whose shown name contains any of these substrings get the blue icon; all others
            // get the plain Bluetooth icon.
            if (name.contains("RT-BT2") || name.contains("V8-BT2") || name.contains("HC-02") || name.contains("HC-06") || name.contains("HC-08") || name.contains("CC41-A") || name.contains("REALTRACE") || name.contains("RT250")) {
                holder.iconView.setImageResource(R.mipmap.bluetooth_icon_blue);
            } else {
                holder.iconView.setImageResource(R.drawable.bluetooth_icon);
            }
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

    }

    /**
     * onCancel runs on Cancel, Back or a tap outside, before the dialog closes. A device selection
     * does not run it.
     */
    DeviceScanDialog(Context context, BluetoothAdapter bluetoothAdapter, DeviceSelectedListener listener, Runnable onCancel) {

        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.listener = listener;
        @SuppressLint("InflateParams")
        View dialogContent = View.inflate(context, R.layout.bluetooth_dialog_layout, null);

        RecyclerView table = dialogContent.findViewById(R.id.tools_list);
        table.setAdapter(adapter);
        table.setLayoutManager(new LinearLayoutManager(context));
        // Tells RecyclerView its own size does not depend on the items, so it can skip
        // re-measuring itself when rows change.
        table.setHasFixedSize(true);

        // The Cancel button and cancelling by Back or an outside tap both go through
        // onCancelClicked, so onCancel runs before close in either case.
        dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.select_reader)
            .setView(dialogContent)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(onCancel, dialog, which))
                .setOnCancelListener(dialog -> onCancelClicked(onCancel, dialog, DialogInterface.BUTTON_NEGATIVE))
            .create();

    }

    /**
     * Shared teardown for selection and cancel. unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered, so each close must follow exactly one show.
     */
    private void close() {
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        if (discoveryTimer!=null) {
            discoveryTimer.cancel();
            discoveryTimer=null;
        }
        context.unregisterReceiver(deviceFoundReceiver);
        dialog.dismiss();
    }


    private void onCancelClicked(Runnable onCancel, DialogInterface dialog, int which) {
        if (onCancel!=null) onCancel.run();
        close();
    }

    void show() {
        // The receiver is registered before discovery starts so that no early ACTION_FOUND
        // broadcast is missed.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(deviceFoundReceiver, filter);

        if (bluetoothAdapter != null) {
            // This happens asynchronously. The
            //deviceFoundReceiver will get called from time to time.
            bluetoothAdapter.startDiscovery();
        }
        dialog.show();
        // Cancels a timer left by an earlier show so that only one restart task runs.
        if (discoveryTimer!=null) {
            discoveryTimer.cancel();
            discoveryTimer=null;
        }
        discoveryTimer = new Timer();
        // Restart discovery every second whenever it is no longer running.
        discoveryTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (bluetoothAdapter != null && !bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.startDiscovery();
                }
            }
        }, 0, 1000);
    }
}
