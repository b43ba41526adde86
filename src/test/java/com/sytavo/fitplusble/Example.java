package com.sytavo.fitplusble;

import static com.sytavo.fitplusble.CoronaApplicationTest.idle;
import static com.sytavo.fitplusble.CoronaApplicationTest.lua;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ansca.corona.CoronaActivity;
import com.sytavo.fitplusble.bluetooth.DeviceListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and runs a short Lua script in its runtime, as the app's main.lua
 * would. The stand-in treadmill plays the device, and this example plays the user's tap.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws InterruptedException {
        Treadmill treadmill = new Treadmill();
        Robolectric.buildActivity(CoronaActivity.class).setup();
        lua("app.setIsConnectingRef(function()\n"
                + "  print('Lua: connected')\n"
                + "  app.hideDeviceList()\n"
                + "  app.speakString('0201020304')\n"
                + "end)\n"
                + "app.setReadStringRef(function(frame)\n"
                + "  print('Lua: frame ' .. frame)\n"
                + "  app.speakString('0500000000')\n"
                + "end)\n"
                + "app.setIsDisConnectingRef(function() print('Lua: disconnected') end)\n"
                + "app.showDeviceList()");
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(CoronaApplication.app).getNextStartedActivity()).setup().get();
        treadmill.advertise();
        idle();
        shadowOf((ListView) list.findViewById(R.id.devices)).performItemClick(0);
        treadmill.advertise();
        idle();
        treadmill.answer();
        idle();
        Thread.sleep(2500); // the stop command closes the link 2 seconds later
        idle();
    }
}
