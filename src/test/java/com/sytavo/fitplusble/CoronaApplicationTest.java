/*
 * Drives the app only through the Lua functions it registers, with Treadmill playing the BLE
 * device under Robolectric. Each test launches CoronaActivity afresh, and most go through
 * connect(), which registers Lua callbacks, opens the list, lets the treadmill answer the scans
 * and taps the row. Callbacks reach Lua through tasks posted to the main looper, so each step is
 * followed by idle(). The timing tests mix real sleeps with looper time.
 */
package com.sytavo.fitplusble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;
import android.widget.ListView;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;
import com.sytavo.fitplusble.bluetooth.DeviceListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CoronaApplicationTest {
    private Treadmill treadmill;

    /** Runs Lua text in the app's runtime, as the app's main.lua would, and returns its result as text. */
    static String lua(String script) {
        LuaState L = CoronaApplication.runtimeObj.getLuaState();
        // Wrapping the script in a function lets it use return; tostring turns any result, nil
        // included, into text, so "return connected" gives "true" or "nil".
        L.load("return tostring(((function() " + script + "\nend)()))", "main.lua");
        L.call(0, 1);
        String result = L.checkString(-1);
        L.pop(1);
        return result;
    }

    static void idle() {
        // Runs every task posted to the main looper, where the Lua callbacks and the treadmill's
        // connection report are queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void launch() {
        treadmill = new Treadmill();
        Robolectric.buildActivity(CoronaActivity.class).setup();
    }

    @Test
    public void launchRegistersTheLuaFunctionsAndSwitchesBluetoothOn() {
        for (String name : new String[] {"speakString", "showDeviceList", "showMap", "setReadStringRef",
                "readString", "hideDeviceList", "setIsConnectingRef", "setIsDisConnectingRef",
                "setReadMapDataRef", "readMapData"}) {
            assertEquals(name, "function", lua("return type(app." + name + ")"));
        }
        // Launching the app must also leave the Bluetooth adapter switched on.
        assertTrue(treadmill.adapter.isEnabled());
    }

    /** Opens the list from Lua, lets the treadmill answer both scans and taps it, as the user would. */
    private DeviceListActivity connect() {
        lua("app.setIsConnectingRef(function() connected = true end)\n"
                + "app.setReadStringRef(function(frame) frames = (frames or '') .. frame .. ' ' end)\n"
                + "app.setIsDisConnectingRef(function() disconnected = true end)\n"
                + "app.showDeviceList()");
        // Robolectric does not start activities by itself, so the list is built from the intent
        // the app started.
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(CoronaApplication.app).getNextStartedActivity()).setup().get();
        treadmill.advertise();
        // Two advertisements must still give one row.
        treadmill.advertise();
        idle();
        ListView devices = list.findViewById(R.id.devices);
        assertEquals(1, devices.getCount());
        assertEquals("Treadmill\n" + Treadmill.ADDRESS, devices.getItemAtPosition(0));
        shadowOf(devices).performItemClick(0);
        // Exactly one scan is left running after the tap, and the advertise below answers it,
        // which leads to the connection.
        assertEquals(1, shadowOf(treadmill.adapter).getLeScanCallbacks().size());
        treadmill.advertise();
        idle();
        return list;
    }

    @Test
    public void tappedDeviceConnectsAndLuaIsTold() {
        DeviceListActivity list = connect();
        assertEquals("true", lua("return connected"));
        // Connecting must also write the enable value to fff1's notify descriptor, so the
        // treadmill's notifications reach the app.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                treadmill.fff1.getDescriptor(Treadmill.NOTIFY_ENABLE).getValue());
        // Connecting leaves the list open; only hideDeviceList closes it.
        assertFalse(list.isFinishing());
        lua("app.hideDeviceList()");
        assertTrue(list.isFinishing());
    }

    @Test
    public void speakStringWritesTheCommand() {
        connect();
        lua("app.speakString('0201020304')");
        // The hex text '0201020304' is written as the five bytes 2, 1, 2, 3, 4.
        assertArrayEquals(new byte[] {2, 1, 2, 3, 4}, shadowOf(treadmill.gatt).getLatestWrittenBytes());
    }

    @Test
    public void answerReachesLuaAsAFrame() {
        connect();
        lua("app.speakString('0201020304')");
        treadmill.answer();
        idle();
        // The answer is the command plus its XOR, 02^01^02^03^04 = 06; the Lua callback appends a
        // space, while readString returns the bare frame.
        assertEquals("020102030406 ", lua("return frames"));
        assertEquals("020102030406", lua("return app.readString()"));
    }

    @Test
    public void framesAreJoinedFromPiecesOrCut() {
        connect();
        treadmill.send(new byte[] {0x0a, 0x0b, 0x0c, 0x0d});
        treadmill.send(new byte[] {0x0e, 0x0f});
        treadmill.send(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        idle();
        // 4 bytes plus 2 bytes join into one 6-byte frame; of the 8 bytes sent next, only the
        // first six form a frame, and 07 08 make no frame here.
        assertEquals("0a0b0c0d0e0f 010203040506 ", lua("return frames"));
    }

    @Test
    public void droppedLinkIsClosedAndLuaIsTold() {
        connect();
        treadmill.drop();
        idle();
        // A dropped link must close the GATT connection and call the Lua disconnect callback.
        assertTrue(shadowOf(treadmill.gatt).isClosed());
        assertEquals("true", lua("return disconnected"));
    }

    @Test
    public void lastCommandIsResentAfterFiveSeconds() throws InterruptedException {
        connect();
        // With no command sent yet, three seconds of looper time resend nothing, so lastSpeak
        // stays 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, CoronaApplication.app.lastSpeak);
        lua("app.speakString('0201020304')");
        long written = CoronaApplication.app.lastSpeak;
        // Thread.sleep moves the wall clock while idleFor runs delayed looper tasks; after about 4
        // s nothing has been resent.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(written, CoronaApplication.app.lastSpeak);
        // About 5.1 s after the send the same bytes are written again, and lastSpeak moves
        // forward.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(CoronaApplication.app.lastSpeak > written);
        assertArrayEquals(new byte[] {2, 1, 2, 3, 4}, shadowOf(treadmill.gatt).getLatestWrittenBytes());
    }

    @Test
    public void stopCommandClosesTheLinkTwoSecondsLater() throws InterruptedException {
        connect();
        long start = System.currentTimeMillis();
        lua("app.speakString('0500000000')");
        idle();
        // The call itself returns without waiting the two seconds.
        assertTrue(System.currentTimeMillis() - start < 2000);
        assertFalse(shadowOf(treadmill.gatt).isClosed());
        Thread.sleep(2500);
        idle();
        assertTrue(shadowOf(treadmill.gatt).isClosed());
        assertEquals("true", lua("return disconnected"));
    }
}
