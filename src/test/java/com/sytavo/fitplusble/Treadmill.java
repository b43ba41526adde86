// Stand-in for the treadmill, a BLE device, over Robolectric's Bluetooth shadows. It answers a scan
// with its address; when the app connects, it offers service fff0 with fff1 (notify) and fff2 (write)
// and reports the connection; it answers the command written to fff2 with a notification on fff1; it
// can drop the link. Like Android, it calls the app's connection callback on a thread of its own.
package com.sytavo.fitplusble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

class Treadmill {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final UUID NOTIFY_ENABLE = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothGattCharacteristic fff1 = new BluetoothGattCharacteristic(
            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    BluetoothGatt gatt;
    private BluetoothGattCallback app;

    Treadmill() {
        final BluetoothGattService service = new BluetoothGattService(
                UUID.fromString(CoronaApplication.SERVICE_Connect), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        fff1.addDescriptor(new BluetoothGattDescriptor(NOTIFY_ENABLE, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(fff1);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(device).setName("Treadmill");
        shadowOf(device).setGattConnectionInterceptor(connected -> {
            gatt = connected;
            app = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    onOwnThread(() -> app.onConnectionStateChange(gatt, status, newState));
                }

                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    app.onServicesDiscovered(gatt, status);
                }
            });
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(fff1);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
        });
    }

    /** Answers each running scan. */
    void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** Answers the last command written to fff2 with its 5 bytes and their XOR. */
    void answer() {
        byte[] command = shadowOf(gatt).getLatestWrittenBytes();
        byte[] frame = Arrays.copyOf(command, 6);
        for (int i = 0; i < 5; i++) {
            frame[5] ^= command[i];
        }
        send(frame);
    }

    /** Notifies the bytes on fff1. */
    void send(byte[] value) {
        fff1.setValue(value);
        onOwnThread(() -> app.onCharacteristicChanged(gatt, fff1));
    }

    void drop() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private static void onOwnThread(Runnable callback) {
        Thread thread = new Thread(callback);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
