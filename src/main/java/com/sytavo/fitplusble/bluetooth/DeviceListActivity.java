/*
 * Shows each device a BLE scan finds as one row, with an address list kept in step with the rows.
 * onCreate wires the adapter and tap handler, publishes itself in open, then starts the scan. Scan
 * results are moved onto the UI thread before they touch the list. A tap stops the scan and passes
 * that row's address to the app. onDestroy stops the scan and clears open only when it still
 * points here.
 */
package com.sytavo.fitplusble.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytavo.fitplusble.CoronaApplication;
import com.sytavo.fitplusble.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the BLE devices found by a scan, each once. A tap hands the device's address to the app,
 * which connects to it; the list stays open until Lua hides it or the user leaves it.
 */
public class DeviceListActivity extends Activity {
    /** The list that is open, which app.hideDeviceList() closes. */
    public static DeviceListActivity open;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds addresses in the same order as the rows in devices, so a tapped row's position indexes
     * it directly.
     */
    private final List<String> addresses = new ArrayList<>();
    private ArrayAdapter<String> devices;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Moves the work onto the UI thread, so addresses and the adapter are only changed on
            // one thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    // A device that advertises twice gets one row; the test's two advertisements
                    // give a count of 1.
                    if (!addresses.contains(device.getAddress())) {
                        addresses.add(device.getAddress());
                        // A device with no name shows the unknown_device string above its address.
                        String name = device.getName() == null ? getString(R.string.unknown_device) : device.getName();
                        devices.add(name + "\n" + device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.devices);
        list.setAdapter(devices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan stops before the address is passed on; the list itself stays open.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                CoronaApplication.app.setAddress(addresses.get(position));
            }
        });
        // A newer list overwrites open; the check in onDestroy keeps an older list from clearing
        // it.
        open = this;
        // Assigned after the tap handler is installed, which is fine because no tap can arrive
        // before onCreate returns.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    @Override
    protected void onDestroy() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        if (open == this) {
            open = null;
        }
        super.onDestroy();
    }
}
