/*
 * Connects a Corona Lua app to one Bluetooth LE peripheral and passes data both ways. When the
 * runtime loads, functions are registered in a Lua table named "app"; when it starts, the
 * Bluetooth adapter is fetched. Calling setAddress starts a 10-second LE scan, and a match in the
 * scan callback connects, which leads to service discovery. Discovery finds the write and notify
 * characteristics, turns on notifications, tells Lua the link is up and starts a keep-alive loop
 * that resends the last command. Incoming notifications are hex-encoded, cut into 12-character
 * frames and handed to Lua, and route JSON from the map screen reaches Lua the same way; every Lua
 * call needs runtimeObj and the matching registry reference to be set first.
 */
package com.sytavo.fitplusble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;
import com.sytavo.fitplusble.bluetooth.DeviceListActivity;
import com.sytavo.fitplusble.methods.hideDeviceList;
import com.sytavo.fitplusble.methods.readMapData;
import com.sytavo.fitplusble.methods.readString;
import com.sytavo.fitplusble.methods.setIsConnectingRef;
import com.sytavo.fitplusble.methods.setIsDisConnectingRef;
import com.sytavo.fitplusble.methods.setReadMapDataRef;
import com.sytavo.fitplusble.methods.setReadStringRef;
import com.sytavo.fitplusble.methods.showDeviceList;
import com.sytavo.fitplusble.methods.showMap;
import com.sytavo.fitplusble.methods.speakString;

import java.util.Date;
import java.util.UUID;

public class CoronaApplication extends Application {

    private static final String TAG = "THINBTCLIENT";
    private static final boolean D = true;
    /**
     * Compared case-insensitively with the string form of each discovered service UUID; only that
     * service is used.
     */
    public static final String SERVICE_Connect = "0000fff0-0000-1000-8000-00805f9b34fb";
    /**
     * Commands go to this characteristic as 5-byte writes.
     */
    private static final UUID uuidChar_Write = UUID.fromString("0000fff2-0000-1000-8000-00805F9B34FB");
    /**
     * Notifications from the peripheral arrive on this characteristic once its descriptor is
     * written during discovery.
     */
    private static final UUID uuidChar_Read = UUID.fromString("0000fff1-0000-1000-8000-00805F9B34FB");
    public BluetoothGattCharacteristic btChar_Write;
    public BluetoothGattCharacteristic btChar_Read;
    /**
     * Holds the last complete 12-character frame handed to Lua.
     */
    public String receivedStr = "";
    /**
     * Collects hex text from short notifications until at least 12 characters are present.
     */
    public String prevReadedMsg = "";
    /**
     * These ints are Lua registry indexes read with rawGet, so each must refer to a Lua function
     * before the matching event fires, or the call throws and is only printed.
     */
    public int readStringRef;
    public int setIsConnectingRef;
    public int setIsDisConnectingRef;
    public int readMapDataRef;
    /**
     * Latest route JSON from the map screen; the Lua task reads this field when it runs, not when
     * it is queued.
     */
    public String mapData = "";
    /**
     * Assigned in onCreate, so it is null until the application object is created.
     */
    public static CoronaApplication app;

    Intent startIntent = null;
    BluetoothAdapter mBluetoothAdapter = null;
    BluetoothDevice mdevice = null;
    BluetoothGatt mBluetoothGatt = null;
    private BluetoothSocket btSocket = null;
    public boolean scanning = false;
    /**
     * Created while the application is constructed, so the scan timeout runs on that thread's
     * looper.
     */
    public Handler handler = new Handler();

    /**
     * Each scan result's address is compared with this value; only an exact, case-sensitive match
     * connects.
     */
    private String address = "XX:XX:XX:XX:XX:XX";
    /**
     * True from service discovery until disconnect or close; the keep-alive loop stops once it is
     * false.
     */
    boolean isConnected = false;
    long lastSpeak = 0;
    long lastRead = 0;
    long lastEvent = 0;
    String lastSpeakString = "";
    /**
     * Static and set in onLoaded; every method that calls into Lua reads it and needs it non-null.
     */
    static CoronaRuntime runtimeObj;

    public int deviceType = -1;
    /**
     * The map screen reads this flag to choose 'metric' or 'imperial' for route calculation.
     */
    public boolean isMetric = true;
    public float minSpeed = 1;
    public float maxSpeed = 16;
    public int minIncline = 0;
    public int maxIncline = 16;
    public int minResistance = 0;
    public int maxResistance = 16;

    public int getDeviceType() {
        return deviceType;
    }
   
    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }
   

    public String getAddress() {
        return address;
    }

    /**
     * Storing the address also starts a scan, so adapter setup in onStarted must already have
     * happened.
     */
    public void setAddress(String address) {
        this.address = address;
        setupChat();
    }

    /**
     * Adding the listener here, before any runtime loads, is what lets onLoaded register the Lua
     * functions.
     */
    public void onCreate() {
        CoronaEnvironment.addRuntimeListener(new CoronaRuntimeEventHandler());
        app = this;
    }


    private void setupChat() {
        // A null or empty address leaves scanning and connection state as they are.
        if (address == null || address.equals("")) return;
        isConnected = false;
        Log.d(TAG, "setupChat");
        StartBleSearch();
    }

    private void StartBleSearch() {
        // While a scan is running a new call does nothing, but that scan still matches against the
        // newest address because the callback reads the field.
        if (!scanning) {
            // The timeout sets scanning back to false after 10 s even when a device was found
            // sooner, so a new scan can start only after it fires.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, 10000);
            scanning = true;
            // Clearing mdevice lets the scan callback accept the first match of this scan, and
            // closing any old GATT keeps only one connection in use.
            mdevice = null;
            if (mBluetoothGatt != null)
                close_gatt();
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * autoConnect is false, so this is one direct attempt; its outcome arrives in
     * mGattCallback.onConnectionStateChange.
     */
    public void connect() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mBluetoothGatt = mdevice.connectGatt(this, false, mGattCallback);
        Log.i(TAG, "do connect");
    }

    /**
     * Each notification arrives as hex text with two characters per byte, and only 12-character
     * frames go to Lua. For example, "abcd" is buffered. "ef01234567" then makes 14 characters, so
     * "abcdef012345" is delivered and "67" is dropped.
     */
    public void readString(String msg) {
        Log.i(TAG, "readString = " + msg);
        if (msg.length() == 12) {
            receivedStr = msg;

            // The Lua call must run on the Corona thread, so a task is queued on a dispatcher from
            // the UI thread.
            final LuaState mL = runtimeObj.getLuaState();
            final CoronaRuntimeTaskDispatcher mCoronaDispatcher = new CoronaRuntimeTaskDispatcher(mL);

            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                public void run() {

                    CoronaRuntimeTask task = new CoronaRuntimeTask() {
                        public void executeUsing(CoronaRuntime runtime) {
                            try {
                                LuaState L = runtime.getLuaState();

                                L.rawGet(LuaState.REGISTRYINDEX, readStringRef);

                                L.pushString(msg);

                                L.call(1, 0);                                 // one arg, no return values

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    };

                    mCoronaDispatcher.send(task);
                }
            });
            // The buffer is cleared after each full frame, so leftover text never carries into the
            // next frame.
            prevReadedMsg = "";
        } else if (msg.length() < 12) {
            if ((msg.length() + prevReadedMsg.length()) >= 12) {
                readString(prevReadedMsg + msg);
                prevReadedMsg = "";
            } else {
                prevReadedMsg = prevReadedMsg + msg;
            }
        } else if (msg.length() > 12) {
            // Text beyond the first 12 characters is discarded rather than buffered.
            readString(msg.substring(0, 12));
        }

    }

    /**
     * Only the first 10 hex characters of message are sent, as 5 bytes. Both the write
     * characteristic and the GATT must already be set by service discovery.
     */
    public void speakString(String message) {
        Log.i(TAG, "speakString: " + message);
        btChar_Write.setValue(hexStringToByteArray(message));
        mBluetoothGatt.writeCharacteristic(btChar_Write);
        // The time and command are recorded so the keep-alive loop can resend this command.
        lastSpeak = new Date().getTime();
        lastSpeakString = message;
        // After this exact command, which is matched case-sensitively, the connection is closed 2
        // s later on a background thread.
        if (message.equals("0500000000")) {
            Log.i(TAG, "countdown 2sec");
            if (mBluetoothGatt != null)
                new Thread(new Runnable() {
                    public void run() {

                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        Log.i(TAG, "countdown 2sec over");
                        close_gatt();
                    }
                }).start();

        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
     * context, not from an Activity.
     */
    public void showDeviceList() {
        Intent myIntent = new Intent(this, DeviceListActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    public void showMap() {
        Intent myIntent = new Intent(this, MapPlanActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
    }

    /**
     * Runs on the UI thread after service discovery. isConnected is set before the loop starts
     * because the loop ends as soon as it finds false; the first check comes after 2 s.
     */
    public void setIsConnecting() {
        Log.i(TAG, "over delay");
        isConnected = true;
        Log.i(TAG, "set isconnectiong");
        final LuaState mL = runtimeObj.getLuaState();
        final CoronaRuntimeTaskDispatcher mCoronaDispatcher = new CoronaRuntimeTaskDispatcher(mL);
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            LuaState L = runtime.getLuaState();

                            L.rawGet(LuaState.REGISTRYINDEX, setIsConnectingRef);

                            L.call(0, 0);                                 // no args, no return values

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                mCoronaDispatcher.send(task);
            }
        });
        // The Handler is bound to the calling UI thread, so each keep-alive tick also runs there.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                loopCheckBTAlive();
            }
        };
        handler.postDelayed(r, 2000);
    }

    /**
     * Lua is notified first, then isConnected is cleared, which ends the keep-alive loop at its
     * next tick.
     */
    public void setIsDisConnecting() {
        Log.i(TAG, "set isdisconnectiong");
        final LuaState mL = runtimeObj.getLuaState();
        final CoronaRuntimeTaskDispatcher mCoronaDispatcher = new CoronaRuntimeTaskDispatcher(mL);
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            Log.i(TAG, "set lua disconnecting");
                            LuaState L = runtime.getLuaState();

                            L.rawGet(LuaState.REGISTRYINDEX, setIsDisConnectingRef);

                            L.call(0, 0);                                 // no args, no return values

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                mCoronaDispatcher.send(task);
            }
        });
        isConnected = false;
    }

    /**
     * While connected, this checks every second. If more than 5 seconds have passed since the last
     * write, the last command is sent again. "0500000000", and nothing before a first command, is
     * never resent.
     */
    public void loopCheckBTAlive() {
        Log.i(TAG, "loopCheckBTAlive");
        if (isConnected) {
            long now = new Date().getTime();
            // Example: a command sent at t=0 is resent at the first one-second tick past 5000 ms,
            // about t=6 s, and that resend resets lastSpeak.
            if ((now - lastSpeak) > 5000 && !lastSpeakString.equals("")
                    && !lastSpeakString.equalsIgnoreCase("0500000000")) {
                speakString(lastSpeakString);
            }

            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    loopCheckBTAlive();
                }
            };
            handler.postDelayed(r, 1000);

        }
    }

    /**
     * Called on disconnect, before a new scan, after the final command and when the runtime exits;
     * it always clears isConnected.
     */
    public void close_gatt() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
        isConnected = false;
    }

    /**
     * These callbacks run off the UI thread, so work that reaches Lua is moved to the Corona
     * activity's UI thread.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
                                            final int newState) {
            Log.d(TAG, "onConnectionStateChange:" + newState);
            super.onConnectionStateChange(gatt, status, newState);
            // Once connected, services are discovered, and setup continues in
            // onServicesDiscovered.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // On disconnect the GATT is released and Lua is told, both on the UI thread.
                CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        close_gatt();
                        setIsDisConnecting();
                    }
                });
            }
        }

        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG, "onServiceDiscovered");
            // If no service matches SERVICE_Connect, nothing further is set up and Lua never hears
            // about a connection.
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d(TAG, "find service");
                if (service != null) {
                    if (service.getUuid() != null) {
                        if (SERVICE_Connect
                                .equalsIgnoreCase(service.getUuid().toString())) {
                            Log.d(TAG, "get right service");
                            btChar_Write = service.getCharacteristic(uuidChar_Write);
                            btChar_Read = service.getCharacteristic(uuidChar_Read);
                            int property = btChar_Read.getProperties();
                            Log.i(TAG,"property = " + property);
                            // Turning on notification locally and writing
                            // ENABLE_NOTIFICATION_VALUE to the descriptor are both needed before
                            // the peripheral's values reach onCharacteristicChanged.
                            if (mBluetoothGatt.setCharacteristicNotification(btChar_Read, true)) {
                                Log.i(TAG, "set notify true");
                                BluetoothGattDescriptor desc = btChar_Read.getDescriptor(
                                        UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                                desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                if (mBluetoothGatt.writeDescriptor(desc)) {
                                    Log.i(TAG, "write Descriptor");
                                }
                            }
                            // Lua is told about the connection even if setting up notifications
                            // returned false.
                            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    setIsConnecting();
                                }
                            });
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(
                BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            // The raw bytes become lowercase hex, for example {0x0A, 0xFF} becomes "0aff", and
            // readString then builds frames from it.
            byte[] data = characteristic.getValue();

            readString(getStringFromHexBytes(data, data.length));
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    };


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Exactly 5 bytes are parsed from the first 10 hex characters; "0500000000" gives {0x05, 0, 0,
     * 0, 0}. A shorter string or a non-hex character throws to the caller.
     */
    public byte[] hexStringToByteArray(String s) {
        byte[] b = new byte[5];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            b[i] = (byte) Integer.parseInt(s.substring(index, index + 2), 16);
        }
        return b;
    }

    public String getStringFromHexBytes(byte[] b, int length) {
        String result = "";
        try {
            for (int i = 0; i < length; i++) {
                // Adding 0x100 forces three hex digits so that substring(1) keeps the leading
                // zero: 0x0A becomes "10a", then "0a".
                result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private class CoronaRuntimeEventHandler implements CoronaRuntimeListener {
        public void onLoaded(CoronaRuntime runtime) {
            Log.d(TAG, "onLoaded");
            runtimeObj = runtime;
            LuaState L = runtime.getLuaState();

            // These ten functions are exposed to Lua as fields of the "app" table.
            NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
                    new speakString(), new showDeviceList(), new showMap(), new setReadStringRef(), new readString(),
                    new hideDeviceList(), new setIsConnectingRef(), new setIsDisConnectingRef(), new setReadMapDataRef(),new readMapData()
            };
            L.register("app", luaFunctions);

            L.pop(1);                                                        // table
        }

        public void onStarted(CoronaRuntime runtime) {
            Log.d(TAG, "onStarted");
            // The adapter is first set here, and scanning and connecting need it non-null.
            BluetoothManager mBtManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBtManager.getAdapter();
            if (mBluetoothAdapter == null) {
                Log.d(TAG, "This device does not support bluetooth");
            } else {
                if (!mBluetoothAdapter.isEnabled()) {
                    // enable() returns before the radio is on, so a scan started at once may find
                    // nothing.
                    mBluetoothAdapter.enable();
                }
            }
        }

        public void onSuspended(CoronaRuntime runtime) {
        }

        public void onResumed(CoronaRuntime runtime) {
        }

        /**
         * The GATT is closed on exit, but Lua is not notified.
         */
        public void onExiting(CoronaRuntime runtime) {
            Log.d(TAG, "onExiting");

            if (mBluetoothGatt != null) {
                close_gatt();
            }
        }
    }

    /**
     * Called from the map screen's JavaScript bridge; it stores the JSON and passes it to the Lua
     * function at readMapDataRef.
     */
    public void setMapData(String jsonStr){
        app.mapData = jsonStr;
        final LuaState mL = runtimeObj.getLuaState();
        final CoronaRuntimeTaskDispatcher mCoronaDispatcher = new CoronaRuntimeTaskDispatcher(mL);
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            public void run() {

                CoronaRuntimeTask task = new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            LuaState L = runtime.getLuaState();

                            L.rawGet(LuaState.REGISTRYINDEX, readMapDataRef);

                            L.pushString(mapData);

                            L.call(1, 0);                                 // one arg, no return values

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                mCoronaDispatcher.send(task);

            }
        });
    }

    //Found peripheral
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The first advertisement from the chosen address in a scan starts a connection.
            if (address.equals(device.getAddress()) && mdevice == null) {
                Log.i(TAG, "LeScanCallback= " + address);
                mdevice = device;
                connect();
            }
        }
    };

}
